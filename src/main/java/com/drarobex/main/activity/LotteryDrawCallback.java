/*
 * Handles the draw response by storing the remaining draws, the people and time counts and the
 * prize index. On the UI thread it then replaces the endless spin with a slowing one that ends on
 * the prize and carries a SpinEndListener. A failure stops the spin and shows the server message.
 */
package com.drarobex.main.activity;

import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.JsonResponseCallback;
import unnamed.StringDecoder;

public class LotteryDrawCallback implements JsonResponseCallback {
	public final DrarobexLotteryActivity owner;
	
	public LotteryDrawCallback(DrarobexLotteryActivity activity) {
		this.owner = activity;
	}
	
	@Override
	public void onFailure(int code, String message) {
		AppContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showSpinError(message);
			}
		});
	}
	
	@Override
	public void onSuccess(JSONObject response) {
		ApiClient.getInstance().setRemainingTimes(response.optInt(StringDecoder.decode("", ""), 0));
		this.owner.peopleCount = response.optInt(StringDecoder.decode("", ""), 0);
		this.owner.timeCount = response.optInt(StringDecoder.decode("", ""), 0);
		// Unlike the other fields, this uses optInt without a default, which yields 0 when the key
		// is missing.
		this.owner.prizeIndex = response.optInt(StringDecoder.decode("", ""));
		AppContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startSpinAnimation();
			}
		});
		
	}
	
	private void startSpinAnimation() {
		this.owner.countText.setText(String.valueOf(ApiClient.getInstance().getRemainingTimes()));
		
		// Three full turns plus 60 degrees per sector to stop on the prize.
		int totalAngle = 1080 + (7 - this.owner.prizeIndex) * 60;
		// Example: prizeIndex 2 gives 1080 + 5 * 60 = 1380 degrees; with a subtracted rotation of
		// 0, the duration is 1000 * 1380 / 360, about 3833 ms.
		float remainingAngle = totalAngle - this.owner.countText.getRotation();
		// The endless animator is cancelled before the field is replaced; otherwise it would keep
		// running with nothing referencing it.
		this.owner.spinAnimator.cancel();
		this.owner.spinAnimator = ObjectAnimator.ofFloat(this.owner.rotateImage, StringDecoder.decode("", ""), new float[]{0f, remainingAngle});
		this.owner.spinAnimator.setDuration((long) (1000f * remainingAngle / 360f));
		this.owner.spinAnimator.setInterpolator(new DecelerateInterpolator());
		this.owner.spinAnimator.addListener(new SpinEndListener(this));
		this.owner.spinAnimator.start();
	}
	
	private void showSpinError(String message) {
		this.owner.spinAnimator.cancel();
		Toast.makeText(this.owner, message, Toast.LENGTH_SHORT).show();
	}
}
