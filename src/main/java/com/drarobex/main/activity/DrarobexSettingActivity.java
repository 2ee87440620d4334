/*
 * Builds the settings screen, where one shared click listener sends taps on the line,
 * account-security, change-password and about rows to their screens, and sends the logout row to a
 * confirmation dialog. Login state from ApiClient gates the two account rows and decides whether
 * the logout row is shown at all. onResume sets the line hint from the node manager's network type
 * each time the screen comes back.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.NodeManager;

public class DrarobexSettingActivity extends BaseActivity {

    /**
     * Assigned at the end of onCreate and read in onResume, which always runs after onCreate, so
     * it is set by the time it is used.
     */
    public TextView mLineHit;

    public View.OnClickListener mListener;

    /**
     * Must run before any row is given mListener; otherwise the rows would receive a null listener
     * and ignore taps, which is why onCreate calls it first.
     */
    public void createClickListener() {
        mListener = v -> {
            // Logout opens a dialog instead of starting a screen, so it is handled apart from the
            // intent-building branch. The login check stops the dialog from opening once the user
            // is already logged out.
            if (v.getId() == R.id.setting_logout) {
                if (ApiClient.getInstance().isLoggedIn()) {
                    showLogoutDialog();
                }
            } else {
                // Stays null when a login-gated row is tapped while logged out, or when the id
                // matches no branch, so nothing is started.
                Intent intent = null;
                if (v.getId() == R.id.setting_line) {
                    intent = new Intent(DrarobexSettingActivity.this, NodePreferenceSettingActivity.class);
                } else if (v.getId() == R.id.setting_account_safe) {
                    if (ApiClient.getInstance().isLoggedIn()) {
                        // Reuses the forgot-password screen and passes EXTRA_ACCOUNT_SECURITY as
                        // true.
                        intent = new Intent(DrarobexSettingActivity.this, DrarobexForgetPasswordActivity.class);
                        intent.putExtra(DrarobexForgetPasswordActivity.EXTRA_ACCOUNT_SECURITY, true);
                    } else {
                        // When logged out, only a toast is shown and intent stays null.
                        Toast.makeText(DrarobexSettingActivity.this, getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                    }
                } else if (v.getId() == R.id.setting_change_password) {
                    if (ApiClient.getInstance().isLoggedIn()) {
                        intent = new Intent(DrarobexSettingActivity.this, DrarobexChangePasswordActivity.class);
                    } else {
                        Toast.makeText(DrarobexSettingActivity.this, getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                    }
                } else if (v.getId() == R.id.setting_about) {
                    intent = new Intent(DrarobexSettingActivity.this, DrarobexAboutActivity.class);
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drarobex_setting);

        // The listener has to exist before the setOnClickListener calls below read mListener.
        createClickListener();
        findViewById(R.id.setting_line).setOnClickListener(mListener);
        findViewById(R.id.setting_account_safe).setOnClickListener(mListener);
        findViewById(R.id.setting_change_password).setOnClickListener(mListener);
        findViewById(R.id.setting_about).setOnClickListener(mListener);

        // When logged out, the logout row is hidden and never gets a listener; when logged in, it
        // shares mListener with the other rows.
        if (!ApiClient.getInstance().isLoggedIn()) {
            findViewById(R.id.setting_logout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.setting_logout).setOnClickListener(mListener);
        }

        mLineHit = findViewById(R.id.setting_line_hit);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Network type 1 shows the last-line text and 2 shows the last-region text; any other
        // value, for example 0, falls through to the best-line text.
        if (NodeManager.getInstance().getNetworkType() == 1) {
            mLineHit.setText(R.string.last_connect_line);
        } else if (NodeManager.getInstance().getNetworkType() == 2) {
            mLineHit.setText(R.string.last_connect_region);
        } else {
            mLineHit.setText(R.string.best_line);
        }
    }

    /**
     * Asks for confirmation before logging out; nothing changes unless the positive button is
     * pressed.
     */
    public final void showLogoutDialog() {
        final ConfirmDialog dialog = ConfirmDialog.create(this);
        dialog.setTitle(R.string.my_fragment_logout_alert_title);
        dialog.setPositiveText(getString(R.string.my_fragment_logout_alert_logout));
        dialog.setMessage(R.string.my_fragment_logout_alert_content);
        dialog.setOnPositiveButtonClickListener(v -> {
            dialog.dismiss();
            // The dialog is dismissed first, then the session is ended and the logout row is
            // hidden, so it cannot be tapped again on this screen.
            ApiClient.getInstance().logout();
            findViewById(R.id.setting_logout).setVisibility(View.GONE);
        });
        dialog.show();
    }

}
