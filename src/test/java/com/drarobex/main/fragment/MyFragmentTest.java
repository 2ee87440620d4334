/*
 * Robolectric tests for the "my" tab of MainActivity. setUp builds the activity and turns its
 * pager to page 2 without animation, so clicks land on MyFragment's views. Tests cover login and
 * logout, copying the user id, which screen each menu row starts, and the check-update flow
 * against a TestSupport.Server, reading toasts, dialogs and started activities through Robolectric
 * shadows. Order matters: several rows act differently without an account, so a test calls logIn()
 * before the clicks that need one.
 */
package com.drarobex.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.TextView;

import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexCommonProblemActivity;
import com.drarobex.main.activity.DrarobexIconMaskActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLoginActivity;
import com.drarobex.main.activity.DrarobexLossPreventionActivity;
import com.drarobex.main.activity.DrarobexPromotionManagerActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.activity.NodePreferenceSettingActivity;
import com.feilun.main.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    private MainActivity activity;
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The false argument switches pages without scrolling, so no animation has to finish
        // before the first click.
        activity.viewPager.setCurrentItem(2, false);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Clicks the view with this id in the activity through TestSupport.
     */
    private void click(int id) {
        TestSupport.click(activity, id);
    }

    /**
     * Returns the class name of the next activity the main activity started, so it is compared
     * with getName().
     */
    private String nextStarted() {
        return TestSupport.nextStarted(activity);
    }

    /**
     * refreshUserInfo is called so the fragment picks up the new user before the next click.
     */
    private void logIn() throws Exception {
        ApiClient.getInstance().saveUser(new JSONObject().put("", 42)); // token and id share the hidden key
        ((MyFragment) activity.myFragment).refreshUserInfo();
    }

    @Test
    public void loginOpensTheLoginScreenAndLogoutAsksFirst() throws Exception {
        // Logged out, the button opens the login screen.
        click(R.id.my_fragment_login_button);
        assertEquals(DrarobexLoginActivity.class.getName(), nextStarted());

        logIn();
        // Logged in, the same button asks first with a ConfirmDialog, and only its positive button
        // logs out.
        click(R.id.my_fragment_login_button);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.my_fragment_logout_alert_title), dialog.titleView.getText().toString());
        dialog.findViewById(R.id.confirm_dialog_positive).performClick();
        assertFalse(ApiClient.getInstance().isLoggedIn());
    }

    @Test
    public void copyIdPutsTheUsersIdOnTheClipboard() throws Exception {
        logIn();
        click(R.id.my_fragment_invitation_code_copy);
        // The id 42 saved by logIn() comes back as the clipboard text "42".
        assertEquals("42", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.my_fragment_copy_id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theVipButtonAndTheServicesOpenTheirScreens() throws Exception {
        // The VIP row works without an account.
        click(R.id.my_fragment_vip_activate_group);
        assertEquals(DrarobexChargeActivity.class.getName(), nextStarted());

        click(R.id.my_fragment_change_password); // needs an account first
        // The toast text is the register_accoun string resource.
        assertEquals(activity.getString(R.string.register_accoun), ShadowToast.getTextOfLatestToast());
        logIn();
        // Map.of has no fixed order, but each click is checked against the activity it alone just
        // started, so the order does not matter.
        Map<Integer, Class<?>> screens = Map.of(
                R.id.make_money, DrarobexInviteFriendActivity.class,
                R.id.promotion_manager, DrarobexPromotionManagerActivity.class,
                R.id.my_fragment_change_icon, DrarobexIconMaskActivity.class,
                R.id.my_fragment_change_password, com.drarobex.main.activity.DrarobexChangePasswordActivity.class,
                R.id.my_fragment_account_security, com.drarobex.main.activity.DrarobexForgetPasswordActivity.class,
                R.id.my_fragment_loss_prevention, DrarobexLossPreventionActivity.class,
                R.id.my_fragment_common_problem, DrarobexCommonProblemActivity.class,
                R.id.my_fragment_line_setting, NodePreferenceSettingActivity.class,
                R.id.my_fragment_about, DrarobexAboutActivity.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            // nextStarted takes the started activity off the queue, so each round sees only its
            // own click's screen.
            click(screen.getKey());
            assertEquals(screen.getValue().getName(), nextStarted());
        }
        // Speed test and check IP open a hidden address, which routeLink can't read.
        assertThrows(NumberFormatException.class, () -> click(R.id.my_fragment_test_speed));
    }

    @Test
    public void checkUpdateShowsTheServersFailureOrTheNetworkError() throws Exception {
        // An empty object is an answer without success, so the fragment should show the generic
        // failure text.
        server = new TestSupport.Server("{}");
        click(R.id.my_fragment_check_update);
        // Waiting for the request proves the click reached the network before the toast is
        // awaited.
        assertTrue(server.nextRequest() != null);
        String failure = activity.getString(R.string.login_activity_fail);
        // The answer arrives on another thread, so the looper is run until the toast text matches.
        TestSupport.idleUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failure, ShadowToast.getTextOfLatestToast());

        // With the server gone the request cannot connect, which should give the network-error
        // toast instead of the failure toast.
        server.stop();
        server = null;
        click(R.id.my_fragment_check_update);
        String networkError = activity.getString(R.string.web_fragment_network_error);
        TestSupport.idleUntil(() -> networkError.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(networkError, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoggedInCheckUpdateCarriesTheToken() throws Exception {
        logIn();
        server = new TestSupport.Server("{}");
        click(R.id.my_fragment_check_update);
        assertTrue(server.nextRequest().endsWith(" =42")); // the token under its hidden key
    }

    @Test
    public void aNewVersionShowsTheUpdateDialog() throws Exception {
        // Feeds a version straight to the callback, with no server.
        new VersionCheckCallback((MyFragment) activity.myFragment).onSuccess(new JSONObject().put("", "2.0"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title is update_title with the version appended.
        assertEquals(activity.getString(R.string.update_title) + "2.0",
                ((TextView) dialog.findViewById(R.id.confirm_dialog_title)).getText().toString());
        assertTrue(dialog.isShowing());
    }
}
