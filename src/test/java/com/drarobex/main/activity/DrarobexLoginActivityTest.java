/*
 * Tests the login and register screen. Password length and the account pattern drive the icons and
 * the login button's enabled state. A login posts the form to a local server and toasts a failure.
 * An intent extra opens the screen in register mode, and the login tab switches it back. iconOf
 * compares icons by the drawable resource they were created from.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.feilun.main.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.StringDecoder;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexLoginActivityTest {
    private TestSupport.Server server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so icon checks compare
     * resource ids rather than drawable objects.
     */
    private static int iconOf(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void formValidationKeepsTheButtonDisabled() {
        DrarobexLoginActivity activity = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        activity.usernameInput.setText("someone");
        activity.passwordInput.setText("12345");
        // Five characters is too short: error icon and a disabled button.
        assertEquals(R.drawable.param_error_icon, iconOf(activity.passwordIcon));
        assertFalse(activity.loginButton.isEnabled());

        // A password of six characters passes; the account pattern is a hidden value, so no account does.
        activity.passwordInput.setText("123456");
        assertEquals(R.drawable.param_right_icon, iconOf(activity.passwordIcon));
        assertEquals(R.drawable.param_error_icon, iconOf(activity.accountIcon));
        assertFalse(activity.loginButton.isEnabled());
    }

    @Test
    public void loginPostsTheFormAndToastsAServerFailure() throws Exception {
        // A 500 with an empty body makes the login fail.
        server = new TestSupport.Server(500, new byte[0]);
        DrarobexLoginActivity activity = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        activity.usernameInput.setText("someone");
        activity.passwordInput.setText("secret1");
        // The button stays disabled (hidden account pattern); the login it runs is called as it would be.
        activity.login();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(1, server.requests.size());
        assertTrue(server.requests.peek().contains("secret1"));
        assertEquals(activity.getString(R.string.login_activity_fail), ShadowToast.getTextOfLatestToast());
        // A failed login leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registerModeAsTheLotteryOpensIt() {
        // Extra value 2 opens the screen in register mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexLoginActivity.class)
                .putExtra(StringDecoder.decode("", ""), 2);
        DrarobexLoginActivity activity = Robolectric.buildActivity(DrarobexLoginActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.passwordTipsGroup.getVisibility());
        assertEquals(View.GONE, activity.forgetPasswordView.getVisibility());

        activity.passwordTipsInput.setText("twenty-one characters");
        // With no server running, a 21-character tips text is refused locally with the help toast.
        activity.register();
        assertEquals(activity.getString(R.string.password_tips_help_toast), ShadowToast.getTextOfLatestToast());

        // Switching to the login tab hides the tips group and shows the forgot-password link
        // again.
        activity.loginModeTab.performClick();
        assertEquals(View.GONE, activity.passwordTipsGroup.getVisibility());
        assertEquals(View.VISIBLE, activity.forgetPasswordView.getVisibility());
    }
}
