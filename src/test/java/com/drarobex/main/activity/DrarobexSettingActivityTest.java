/*
 * One Robolectric test of the settings screen for a logged-in user. It saves a user with a token
 * before the activity is built, so the screen opens in the logged-in state with its logout row
 * shown. It then checks that the account safety row opens the password screen in account security
 * mode. Last, it checks that confirming the logout dialog ends the session and hides the logout
 * row.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.feilun.main.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.StringDecoder;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexSettingActivityTest {

    @Test
    public void logoutDialogLogsOut() throws Exception {
        TestSupport.reset();
        // A user with a token (its field is the hidden key).
        ApiClient.getInstance().saveUser(new JSONObject().put(StringDecoder.decode("", ""), "token"));
        DrarobexSettingActivity activity = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();

        activity.findViewById(R.id.setting_account_safe).performClick();
        // The account safety row reuses the forgot-password activity and marks the visit with a
        // true boolean extra.
        Intent safe = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrarobexForgetPasswordActivity.class.getName(), safe.getComponent().getClassName());
        assertTrue(safe.getBooleanExtra(DrarobexForgetPasswordActivity.EXTRA_ACCOUNT_SECURITY, false));

        View logout = activity.findViewById(R.id.setting_logout);
        logout.performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.my_fragment_logout_alert_title), dialog.titleView.getText().toString());
        // The title check above makes sure this is the logout confirmation before its positive
        // button is pressed; that press alone must end the session.
        dialog.positiveButton.performClick();
        assertFalse(ApiClient.getInstance().isLoggedIn());
        assertEquals(View.GONE, logout.getVisibility());
    }
}
