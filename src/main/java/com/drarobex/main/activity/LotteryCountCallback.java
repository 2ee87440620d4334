/*
 * Handles the refresh response for the lottery screen. On success it stores the remaining draws in
 * ApiClient and the people and time counts in the activity's fields, then posts a UI update that
 * writes all three into the screen's text views. Each value falls back to 0 when its key is
 * absent, and a failure posts a toast with the server message.
 */
package com.drarobex.main.activity;

import android.widget.Toast;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.JsonResponseCallback;
import unnamed.StringDecoder;

public class LotteryCountCallback implements JsonResponseCallback {
	public final DrarobexLotteryActivity owner;
	
	public LotteryCountCallback(DrarobexLotteryActivity activity) {
		this.owner = activity;
	}
	
	@Override
	public void onFailure(int code, String message) {
		AppContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(message);
			}
		});
	}
	
	@Override
	public void onSuccess(JSONObject response) {
		ApiClient.getInstance().setRemainingTimes(response.optInt(StringDecoder.decode("", ""), 0));
		this.owner.peopleCount = response.optInt(StringDecoder.decode("", ""), 0);
		this.owner.timeCount = response.optInt(StringDecoder.decode("", ""), 0);
		AppContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateViews();
			}
		});
	}
	
	private void updateViews() {
		this.owner.countText.setText(String.valueOf(ApiClient.getInstance().getRemainingTimes()));
		this.owner.peopleText.setText(String.valueOf(this.owner.peopleCount));
		this.owner.timeText.setText(String.valueOf(this.owner.timeCount));
	}
	
	public final void showToast(String message) {
		Toast.makeText(this.owner, message, Toast.LENGTH_SHORT).show();
	}
}
