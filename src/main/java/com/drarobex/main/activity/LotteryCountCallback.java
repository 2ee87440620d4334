package com.drarobex.main.activity;

import android.widget.Toast;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.JsonResponseCallback;
import unnamed.StringDecoder;

public class LotteryCountCallback implements JsonResponseCallback {
	public final DrarobexLotteryActivity owner;
	
	public LotteryCountCallback(DrarobexLotteryActivity drarobexLotteryActivity) {
		this.owner = drarobexLotteryActivity;
	}
	
	@Override
	public void onFailure(int i, String s) {
		AppContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(s);
			}
		});
	}
	
	@Override
	public void onSuccess(JSONObject jSONObject) {
		ApiClient.getInstance().setRemainingTimes(jSONObject.optInt(StringDecoder.decode("", ""), 0));
		this.owner.peopleCount = jSONObject.optInt(StringDecoder.decode("", ""), 0);
		this.owner.timeCount = jSONObject.optInt(StringDecoder.decode("", ""), 0);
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
	
	public final void showToast(String str) {
		Toast.makeText(this.owner, str, Toast.LENGTH_SHORT).show();
	}
}
