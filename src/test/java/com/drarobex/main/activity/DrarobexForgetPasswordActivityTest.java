/*
 * Covers the password-recovery form reached from login, its account-security variant that asks
 * only for the tips, and the change-password form. Each form first validates locally and shows a
 * form-error toast without posting. After that it posts to a local TestSupport.Server and toasts
 * the failure that comes back. The server field is set per test, and stopServer stops it when
 * present.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexForgetPasswordActivityTest {
    private TestSupport.Server server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void recoveryFromLoginPostsTheForm() throws Exception {
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        // Login starts recovery for a result, using request code 100.
        login.forgetPasswordView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        DrarobexForgetPasswordActivity activity = Robolectric.buildActivity(DrarobexForgetPasswordActivity.class, started.intent).setup().get();

        activity.tipsEdit.setText("my tips");
        // With only the tips filled in, submission fails validation; no server exists yet, so
        // nothing could be posted.
        activity.findViewById(R.id.forget_password_submit).performClick();
        assertEquals(activity.getString(R.string.forget_password_form_error), ShadowToast.getTextOfLatestToast());

        // The server starts only after the rejected submit, so the later count of 1 covers just
        // the valid post.
        server = new TestSupport.Server("{}");
        activity.accountEdit.setText("someone");
        activity.passwordEdit.setText("newpass1");
        activity.findViewById(R.id.forget_password_submit).performClick();
        // Waits until the toast differs from the form error, which means the answer has been
        // handled.
        TestSupport.idleUntil(() -> !activity.getString(R.string.forget_password_form_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.requests.size());
        // An empty JSON object is read as a failure and gets the generic login failure toast.
        assertEquals(activity.getString(R.string.login_activity_fail), ShadowToast.getTextOfLatestToast());

        // A recovered account closes the login screen too.
        shadowOf(login).receiveResult(started.intent, 1, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void accountSecurityAsksForTheTipsOnly() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexForgetPasswordActivity.class)
                .putExtra(DrarobexForgetPasswordActivity.EXTRA_ACCOUNT_SECURITY, true);
        DrarobexForgetPasswordActivity activity = Robolectric.buildActivity(DrarobexForgetPasswordActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.accountEdit.getVisibility());
        assertEquals(View.GONE, activity.passwordEdit.getVisibility());
        // A 21-character tips text is rejected even when it is the only field shown.
        activity.tipsEdit.setText("twenty-one characters");
        activity.findViewById(R.id.forget_password_submit).performClick();
        assertEquals(activity.getString(R.string.forget_password_form_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordChecksTheNewOneThenPosts() throws Exception {
        DrarobexChangePasswordActivity activity = Robolectric.buildActivity(DrarobexChangePasswordActivity.class).setup().get();
        activity.oldPasswordEdit.setText("oldpass1");
        // "short" has five characters and is refused locally; "newpass1" with eight passes.
        activity.newPasswordEdit.setText("short");
        activity.findViewById(R.id.change_password_submit).performClick();
        assertEquals(activity.getString(R.string.change_password_form_error), ShadowToast.getTextOfLatestToast());

        // A 500 with an empty body makes the post fail and produces the login failure toast.
        server = new TestSupport.Server(500, new byte[0]);
        activity.newPasswordEdit.setText("newpass1");
        activity.findViewById(R.id.change_password_submit).performClick();
        TestSupport.idleUntil(() -> activity.getString(R.string.login_activity_fail).equals(ShadowToast.getTextOfLatestToast()));
        // The first recorded request body carries the new password.
        assertTrue(server.requests.peek().contains("newpass1"));
    }
}
