/*
 * Runs once the stopping spin ends: it shows the people and time counts from the draw response,
 * redraws the countdown and opens the result dialog. Prize indexes 1 to 5 use the award title and
 * fill the award content with the matching prize string, while 6 uses the nothing title and
 * content.
 */
package com.drarobex.main.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.feilun.main.R;

public class SpinEndListener extends AnimatorListenerAdapter {
	public final LotteryDrawCallback drawCallback;
	
	public SpinEndListener(LotteryDrawCallback lotteryDrawCallback) {
		this.drawCallback = lotteryDrawCallback;
	}
	
	@Override
	public void onAnimationEnd(Animator animator) {
		this.drawCallback.owner.peopleText.setText(String.valueOf(this.drawCallback.owner.peopleCount));
		this.drawCallback.owner.timeText.setText(String.valueOf(this.drawCallback.owner.timeCount));
		DrarobexLotteryActivity.refreshCountdown(this.drawCallback.owner);
		int titleResId = R.string.lottery_get_award_title;
		int prizeResId = 0;
		switch (this.drawCallback.owner.prizeIndex) {
			case 1:
				prizeResId = R.string.lottery_1;
				break;
			case 2:
				prizeResId = R.string.lottery_2;
				break;
			case 3:
				prizeResId = R.string.lottery_3;
				break;
			case 4:
				prizeResId = R.string.lottery_4;
				break;
			case 5:
				prizeResId = R.string.lottery_5;
				break;
			case 6:
				prizeResId = R.string.lottery_6;
				titleResId = R.string.lottery_nothing;
				break;
		}
		
		String nothingText = this.drawCallback.owner.getString(R.string.lottery_nothing_content);
		// For index 6, the lottery_6 string chosen above is not used; the content comes from
		// lottery_nothing_content instead.
		String dialogContent = (this.drawCallback.owner.prizeIndex == 6) ? nothingText : String.format(this.drawCallback.owner.getString(R.string.lottery_get_award_content), new Object[]{this.drawCallback.owner.getString(prizeResId)});
		DrarobexLotteryActivity.showDialogOnActivity(this.drawCallback.owner, titleResId, dialogContent);
	}
}
