/*
 * Handles the parsed update-check reply for MyFragment. A blank version field shows a "no new
 * version" dialog on the fragment's activity; otherwise the reply's force flag, message and
 * download URL build an update dialog whose positive button opens the URL. A forced update hides
 * the cancel button and cannot be cancelled. A failure shows the server's message in a toast.
 */
package com.drarobex.main.fragment;

import android.view.View;
import android.widget.Toast;

import com.feilun.main.R;

import org.json.JSONObject;

import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.ConfirmDialog;
import unnamed.JsonResponseCallback;
import unnamed.StringDecoder;

public class VersionCheckCallback implements JsonResponseCallback {
    /**
     * Used only to reach the host activity for the no-new-version dialog.
     */
    public final MyFragment fragment;

    public VersionCheckCallback(MyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(int code, String message) {
        // Shows the failure message unchanged in a short toast, posted to the UI thread.
        AppContext.runOnUiThread(() -> Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onSuccess(JSONObject newVersion) {
        String version = newVersion.optString(
                StringDecoder.decode("", ""));
        // A missing or blank version counts as already up to date.
        if (ApkUtils.isBlank(version)) {
            AppContext.runOnUiThread(this::showNoNewVersion);
        } else {
            // The fields are read inside a posted task and the dialog is built in a second posted
            // task; every key is a decoded string.
            AppContext.runOnUiThread(() -> {
                final boolean forceUpdate = newVersion.optBoolean(
                        StringDecoder.decode("", ""), false);
                String message = newVersion.optString(
                        StringDecoder.decode("", ""));
                final String downloadUrl = newVersion.optString(
                        StringDecoder.decode("", ""));

                AppContext.runOnUiThread(() -> {
                    final String title =
                            AppContext.getAppResources().getString(R.string.update_title) + version;

                    final ConfirmDialog dialog;
                    // Built on AppContext's current activity, not on the fragment's host activity.
                    dialog = ConfirmDialog.create(AppContext.getCurrentActivity());
                    dialog.titleView.setText(title);
                    dialog.setCancelText(
                            AppContext.getContext().getString(R.string.update_later));
                    dialog.setPositiveText(
                            AppContext.getContext().getString(R.string.update_now));
                    dialog.setMessage(message);

                    // Outside taps never close this dialog. A forced update also blocks the back
                    // key and hides the cancel button, which leaves only the positive button.
                    dialog.setCanceledOnTouchOutside(false);
                    if (forceUpdate) {
                        dialog.cancelButton.setVisibility(View.GONE);
                        dialog.setCancelable(false);
                        dialog.setPositiveText(
                                AppContext.getContext().getString(R.string.update_now));
                    }

                    dialog.setOnCancelButtonClickListener(view -> dialog.dismiss());

                    // Opens the download URL; this listener does not dismiss the dialog.
                    dialog.setOnPositiveButtonClickListener(view -> ApkUtils.openUri(downloadUrl));

                    dialog.show();
                });
            });
        }
    }

    public final void showNoNewVersion() {
        // The reply can arrive after the fragment has been detached, when getActivity() returns
        // null; in that case no dialog is shown.
        if (fragment.getActivity() != null) {
            ConfirmDialog dialog = ConfirmDialog.create(fragment.getActivity());
            dialog.setTitle(R.string.no_new_version);
            dialog.setMessage(StringDecoder.decode("", ""));
            dialog.setPositiveText(AppContext.getString(R.string.app_make_sure));
            dialog.setOnPositiveButtonClickListener(view -> dialog.dismiss());
            dialog.show();
        }
    }
}
