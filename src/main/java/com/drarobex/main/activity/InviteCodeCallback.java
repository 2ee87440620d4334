/*
 * Reports the outcome of saving an invite-code response on the activity, posting each step to the
 * UI thread because both paths touch views. A failure shows the message it is given, and success
 * locks the code field and button so no second code can be sent.
 */
package com.drarobex.main.activity;

import android.widget.Toast;

import com.feilun.main.R;

import unnamed.RequestCallback;
import unnamed.AppContext;

public class InviteCodeCallback implements RequestCallback {
	private final DrarobexInviteFriendActivity activity;

	public InviteCodeCallback(final DrarobexInviteFriendActivity activity) {
		this.activity = activity;
	}

	private void showToast(final String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Clearing the text, disabling focus and renaming the button leaves the field read-only for
	 * the rest of this screen's life.
	 */
	private void showInviteSuccess() {
		Toast.makeText(activity, activity.getString(R.string.invite_code_success),
				Toast.LENGTH_SHORT).show();
		activity.inviteCodeEdit.setHint(R.string.have_invited_hint);
		activity.inviteCodeEdit.setText("");
		activity.inviteCodeEdit.setEnabled(false);
		activity.inviteCodeEdit.setFocusable(false);
		activity.inviteCodeEdit.setFocusableInTouchMode(false);
		activity.inviteCodeButton.setEnabled(false);
		activity.inviteCodeButton.setText(R.string.have_invited);
	}

	@Override
	public void onFailure(int code, final String message) {
		AppContext.runOnUiThread(() -> showToast(message));
	}

	@Override
	public void onSuccess() {
		AppContext.runOnUiThread(this::showInviteSuccess);
	}
}
