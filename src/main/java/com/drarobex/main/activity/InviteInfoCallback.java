/*
 * Takes the parsed invite-info reply, stores two of its fields in preferences and shows the tips
 * on the activity from the UI thread. Failures are ignored, so the cached tips stay visible.
 */
package com.drarobex.main.activity;

import org.json.JSONObject;

import unnamed.JsonResponseCallback;
import unnamed.AppContext;
import unnamed.PreferenceStore;
import unnamed.StringDecoder;

public class InviteInfoCallback implements JsonResponseCallback {
	private final DrarobexInviteFriendActivity activity;

	public InviteInfoCallback(final DrarobexInviteFriendActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(JSONObject response) {
		// optString gives an empty string for a missing key, so an empty value is cached and
		// shown.
		String inviteUrl = response.optString(StringDecoder.decode("", ""));

		PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), inviteUrl);

		String tips = response.optString(StringDecoder.decode("", ""));

		PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), tips);
		AppContext.runOnUiThread(() -> activity.tipsText.setText(tips));
	}

	@Override
	public void onFailure(int code, String desc) {
	}
}
