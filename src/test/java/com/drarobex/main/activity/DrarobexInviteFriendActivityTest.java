/*
 * Tests the invite screen's two actions. Submitting an invite code shows a progress dialog, posts
 * the code, toasts the answer and dismisses the dialog. Opening the share-link dialog shows the
 * share text, and its positive button starts a share intent carrying that text. Every test creates
 * a server, and stopServer stops it after each test.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.feilun.main.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.StringDecoder;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexInviteFriendActivityTest {
    private TestSupport.Server server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void inviteCodeSubmitPostsTheCodeAndToastsTheAnswer() throws Exception {
        // An answer without the (hidden) code field is a failure with the default message.
        server = new TestSupport.Server("{}");
        TestSupport.reset();
        DrarobexInviteFriendActivity activity = Robolectric.buildActivity(DrarobexInviteFriendActivity.class).setup().get();
        activity.inviteCodeEdit.setText("12345678");
        // Eight digits keep the button disabled; nine enable it.
        assertFalse(activity.inviteCodeButton.isEnabled());
        activity.inviteCodeEdit.setText("123456789");
        assertTrue(activity.inviteCodeButton.isEnabled());

        activity.inviteCodeButton.performClick();
        // The dialog shows while the request is in flight and is dismissed after the answer, as
        // the last assertion checks.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Searches every recorded body rather than only the first, since the code need not be in
        // the first request the screen sends.
        assertTrue(server.requests.stream().anyMatch(body -> body.contains("123456789")));
        assertEquals(activity.getString(R.string.login_activity_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareLinkDialogSharesTheInviteText() throws Exception {
        // The share flow needs no readable answer, so a failing server is enough.
        server = new TestSupport.Server(500, new byte[0]);
        DrarobexInviteFriendActivity activity = Robolectric.buildActivity(DrarobexInviteFriendActivity.class).setup().get();
        activity.shareLinkGroup.performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        String text = ApiClient.getInstance().getShareText();
        assertEquals(activity.getString(R.string.invite_friend_share_text), dialog.titleView.getText().toString());
        assertEquals(text, dialog.messageView.getText().toString());
        // The share text embeds the invite URL.
        assertTrue(text.contains(ApiClient.getInstance().getInviteUrl()));

        dialog.positiveButton.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the same text the dialog showed.
        assertEquals(text, share.getStringExtra(StringDecoder.decode("", "")));
    }
}
