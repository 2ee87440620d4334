/*
 * Runs the lottery screen. On creation it sets up the registration button, the countdown display
 * and a refresh request, and LotteryCountCallback then fills in the remaining draws and the people
 * and time counts. A start tap spins the wheel without end and posts a draw request.
 * LotteryDrawCallback swaps that spin for a slowing one that stops on the prize, and
 * SpinEndListener then updates the counts and opens the result dialog. The callbacks share this
 * activity's public views, the animator and the count fields, and write to them directly.
 */
package com.drarobex.main.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.ApiClient;
import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.RequestParams;
import unnamed.StringDecoder;

public class DrarobexLotteryActivity extends BaseActivity {
	public TextView countText, showText, peopleText, timeText;
	public ImageView startImage, rotateImage;
	public Button registerButton, chargeButton;
	public ObjectAnimator spinAnimator;
	public CountDownTimer countDownTimer;
	/**
	 * Written by LotteryCountCallback and LotteryDrawCallback and read on the UI thread; volatile
	 * makes those writes visible there.
	 */
	public volatile int peopleCount = 0;
	public volatile int timeCount = 0;
	/**
	 * Set from the draw response and read by startSpinAnimation and SpinEndListener; 1 to 5 select
	 * prize strings and 6 selects the no-prize dialog.
	 */
	public int prizeIndex = 1;
	/**
	 * Makes a countdown's first tick call requestLayout once; updateCountdown resets it for each
	 * new timer.
	 */
	public boolean countLayoutDone = false;
	/**
	 * Login and charge are both started with request code 1, and any result, including a cancel,
	 * re-runs refreshState before the superclass handling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		refreshState();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lottery);
		countText = findViewById(R.id.lottery_count);
		startImage = findViewById(R.id.lottery_start);
		showText = findViewById(R.id.lottery_show);
		peopleText = findViewById(R.id.lottery_people);
		timeText = findViewById(R.id.lottery_time);
		rotateImage = findViewById(R.id.lottery_rotate);
		registerButton = findViewById(R.id.lottery_register_button);
		chargeButton = findViewById(R.id.lottery_charge_button);
		// A completed registration disables the button, greys its text and shows app_completed;
		// otherwise the button invites registration in white.
		if (ApiClient.getInstance().isCompleted()) {
			registerButton.setEnabled(false);
			registerButton.setTextColor(AppContext.getColor(R.color.lottery_disable_text_color));
			registerButton.setText(R.string.app_completed);
		} else {
			registerButton.setEnabled(true);
			registerButton.setText(R.string.app_go_register);
			registerButton.setTextColor(Color.WHITE);
		}
		// This value is overwritten by updateCountdown just below and again when the refresh
		// response arrives.
		countText.setText(String.valueOf(ApiClient.getInstance().getDrawCount()));
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openLogin(view);
			}
		});
		chargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCharge(view);
			}
		});
		startImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onStartClick(view);
			}
		});
		updateCountdown();
		refreshState();
	}
	
	/**
	 * Re-checks registration, disabling and retexting the button but not recolouring it, then
	 * posts an empty parameter map to the refresh URL; the reply goes to onRefreshResult.
	 */
	public final void refreshState() {
		if (ApiClient.getInstance().isCompleted() && registerButton.isEnabled()) {
			registerButton.setEnabled(false);
			registerButton.setText(R.string.app_completed);
		}
		final HttpRequest httpRequest = new HttpRequest();
		httpRequest.setCallback((client, state, result) -> onRefreshResult(client, state, result));
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		String url = RequestParams.getRefreshUrl();
		httpRequest.post(url, RequestParams.build(params));
	}
	
	/**
	 * On success the JSON text goes to ApkUtils.handleJsonResponse with a LotteryCountCallback,
	 * and parse errors are printed, not rethrown. On failure a toast is posted through
	 * AppContext.runOnUiThread, and other states are ignored.
	 */
	public final void onRefreshResult(HttpClient client, int state, Object result) {
		if (state != HttpClient.STATUS_FAILED) {
			if (state == HttpClient.STATUS_SUCCESS) {
				try {
					ApkUtils.handleJsonResponse((String) result, new LotteryCountCallback(this));
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		} else {
			AppContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showFetchFailed();
				}
			});
		}
	}
	
	public final void showFetchFailed() {
		Toast.makeText(this, getString(R.string.get_lottery_count_fail), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onDestroy() {
		// Listeners are removed before cancel because cancelling a running animator fires
		// onAnimationEnd, which would let SpinEndListener touch views and open a dialog on a
		// finishing activity.
		if (spinAnimator != null) {
			spinAnimator.removeAllListeners();
			spinAnimator.cancel();
		}
		// Stops further ticks from writing to countText after destroy.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Static entry used by SpinEndListener to redraw the countdown after a spin.
	 */
	public static void refreshCountdown(DrarobexLotteryActivity drarobexLotteryActivity) {
		drarobexLotteryActivity.updateCountdown();
	}
	
	private void onStartClick(View view) {
		// Taps during a running spin are ignored; with fewer than one remaining draw a dialog is
		// shown instead of spinning.
		if (this.spinAnimator != null && this.spinAnimator.isRunning()) {
			return;
		}
		if (ApiClient.getInstance().getRemainingTimes() < 1) {
			showResultDialog(R.string.lottery_later, getString(R.string.lottery_later_content));
			return;
		}
		// An endless linear 0-to-360 animation of 1000 ms turns the wheel once per second while
		// the draw request is pending; LotteryDrawCallback later cancels it and starts the
		// stopping spin.
		this.spinAnimator = ObjectAnimator.ofFloat(this.rotateImage, StringDecoder.decode("", ""), new float[]{0f, 360f});
		this.spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
		this.spinAnimator.setDuration(1000L);
		this.spinAnimator.setInterpolator(new LinearInterpolator());
		this.spinAnimator.start();
		startDraw();
	}
	
	/**
	 * Reached from the dialog's draw-again button, which is wired only when remaining draws were
	 * above zero when the dialog was built. It skips onStartClick's checks, cancels any old
	 * animator and starts the same endless spin and draw request.
	 */
	public final void onRespinClick(Dialog dialog, View view) {
		dialog.dismiss();
		if (this.spinAnimator != null) {
			this.spinAnimator.cancel();
		}
		
		this.spinAnimator = ObjectAnimator.ofFloat(this.rotateImage, StringDecoder.decode("", ""), new float[]{0f, 360f});
		this.spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
		this.spinAnimator.setDuration(1000L);
		this.spinAnimator.setInterpolator(new LinearInterpolator());
		this.spinAnimator.start();
		startDraw();
	}
	
	private void openLogin(View view) {
		// The extra carries the integer 2; request code 1 makes the return trigger
		// onActivityResult and so refreshState.
		startActivityForResult(new Intent(this, DrarobexLoginActivity.class).putExtra(StringDecoder.decode("", ""), 2), 1);
	}
	
	public final void openInvite(View view) {
		startActivity(new Intent(this, DrarobexInviteFriendActivity.class));
	}
	
	private void openCharge(View view) {
		startActivityForResult(new Intent(this, DrarobexChargeActivity.class), 1);
	}
	
	/**
	 * Uses startActivity, so unlike openCharge, returning from this screen does not trigger
	 * onActivityResult.
	 */
	public final void openChargeFromDialog(View view) {
		startActivity(new Intent(this, DrarobexChargeActivity.class));
	}
	
	/**
	 * Posts an empty parameter map to the draw URL; onDrawResult handles the reply.
	 */
	public final void startDraw() {
		final HttpRequest httpRequest = new HttpRequest();
		httpRequest.setCallback((client, state, result) -> onDrawResult(client, state, result));
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		String url = RequestParams.getDrawUrl();
		httpRequest.post(url, RequestParams.build(params));
	}
	
	public final void updateCountdown() {
		long countdown = ApiClient.getInstance().getCountdownMillis();
		// With at most one second left, or any nonzero draw count, the label becomes lottery_num,
		// the count shows the draw count plus one, and the method returns without starting a
		// timer.
		if (countdown <= 1000L || ApiClient.getInstance().getDrawCount() != 0) {
			showText.setText(R.string.lottery_num);
			countText.setText(String.valueOf(ApiClient.getInstance().getDrawCount() + 1));
			return;
		}
		
		showText.setText(R.string.lottery_countdown);
		// Example: 125000 ms gives min 125000 / 60000 = 2 and sec (125000 % 60000) / 1000 = 5;
		// both are formatted with decoded patterns and joined by a decoded separator.
		long min = countdown / (60 * 1000);
		long sec = (countdown % (60 * 1000)) / 1000;
		countText.setText(String.format(StringDecoder.decode("", ""), min) + StringDecoder.decode("", "") + String.format(StringDecoder.decode("", ""), sec));
		countText.requestLayout();

		// Cancelling the previous timer leaves a single timer writing to countText.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		
		countLayoutDone = false;
		
		// Ticks every 500 ms for a duration read again from ApiClient, and each tick recomputes
		// min and sec the same way.
		countDownTimer = new CountDownTimer(ApiClient.getInstance().getCountdownMillis(), 500L) {
			@Override
			public void onTick(long millisUntilFinished) {
				long min = millisUntilFinished / (60 * 1000);
				long sec = (millisUntilFinished % (60 * 1000)) / 1000;
				countText.setText(String.format(StringDecoder.decode("", ""), min) + StringDecoder.decode("", "") + String.format(StringDecoder.decode("", ""), sec));
				if (!countLayoutDone) {
					countText.requestLayout();
					countLayoutDone = true;
				}
			}
			
			@Override
			public void onFinish() {
				// When the timer runs out, the label switches to lottery_num with a count of 1.
				showText.setText(R.string.lottery_num);
				countText.setText(String.valueOf(1));
				countText.requestLayout();
			}
		};
		countDownTimer.start();
	}
	
	/**
	 * The raw response is stored through ApiClient.saveResponse before LotteryDrawCallback parses
	 * it. A failed request posts showDrawFailed to the UI thread, and other states are ignored.
	 */
	public final void onDrawResult(HttpClient client, int state, Object result) {
		if (state != HttpClient.STATUS_FAILED) {
			if (state == HttpClient.STATUS_SUCCESS) {
				try {
					ApiClient.getInstance().saveResponse((String) result, null);
					ApkUtils.handleJsonResponse((String) result, new LotteryDrawCallback(this));
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		} else {
			AppContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDrawFailed();
				}
			});
		}
	}
	
	public final void showDrawFailed() {
		Toast.makeText(this, getString(R.string.login_activity_fail), Toast.LENGTH_SHORT).show();
		// Stops the endless spin so the wheel does not keep turning after a failed request.
		this.spinAnimator.cancel();
	}
	
	/**
	 * Builds the result dialog from lottery_dialog_layout; the invite and top-up buttons open
	 * their screens without dismissing the dialog.
	 */
	public final void showResultDialog(int titleResId, String content) {
		final Dialog dialog = new Dialog(this, R.style.dialog_default);
		dialog.setContentView(R.layout.lottery_dialog_layout);
		TextView titleText = dialog.findViewById(R.id.lottery_dialog_title);
		TextView contentText = dialog.findViewById(R.id.lottery_dialog_content);
		TextView inviteButton = dialog.findViewById(R.id.lottery_dialog_button1);
		TextView topUpButton = dialog.findViewById(R.id.lottery_dialog_button2);
		TextView drawAgainButton = dialog.findViewById(R.id.lottery_dialog_button3);
		
		titleText.setText(titleResId);
		contentText.setText(content);
		
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openInvite(view);
			}
		});
		
		topUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openChargeFromDialog(view);
			}
		});
		
		// Remaining draws are read once here, so the third button's role is fixed when the dialog
		// is built: it closes the dialog when none remain and draws again otherwise.
		if (ApiClient.getInstance().getRemainingTimes() <= 0) {
			drawAgainButton.setText(R.string.lottery_dialog_4);
			drawAgainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismissDialog(dialog, view);
				}
			});
		} else {
			drawAgainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onRespinClick(dialog, view);
				}
			});
		}
		
		// An exception from show is printed and swallowed, so a dialog that cannot be shown does
		// not crash the caller.
		try {
			dialog.show();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	/**
	 * Static entry used by SpinEndListener to open the result dialog.
	 */
	public static void showDialogOnActivity(DrarobexLotteryActivity activity, int titleResId, String dialogContent) {
		activity.showResultDialog(titleResId, dialogContent);
	}
	
	public static void dismissDialog(Dialog dialog, View view) {
		dialog.dismiss();
	}
}
