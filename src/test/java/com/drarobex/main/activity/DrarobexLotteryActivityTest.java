/*
 * Tests the lottery screen with a failing server. The draw-count request fails, so no draws are
 * left and a spin shows the "later" dialog. That dialog's first button opens the invite screen,
 * and its third button closes it. A second test feeds a draw answer straight to
 * LotteryDrawCallback and checks that the count text shows the draws left. State is reset before
 * each test, and the server is stopped after each.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.widget.TextView;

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

import unnamed.ApiClient;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexLotteryActivityTest {
    private TestSupport.Server server;

    @Before
    public void reset() throws Exception {
        TestSupport.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void spinWithNoDrawsLeftShowsTheLaterDialog() throws Exception {
        // A 500 makes the start-up count request fail, producing the count-failure toast.
        server = new TestSupport.Server(500, new byte[0]);
        DrarobexLotteryActivity activity = Robolectric.buildActivity(DrarobexLotteryActivity.class).setup().get();
        // The counts request fails, so the draws left stay at none.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.get_lottery_count_fail), ShadowToast.getTextOfLatestToast());

        // With no draws left, the spin opens the dialog instead of spinning.
        activity.startImage.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.lottery_later), ((TextView) dialog.findViewById(R.id.lottery_dialog_title)).getText().toString());
        TextView close = dialog.findViewById(R.id.lottery_dialog_button3);
        assertEquals(activity.getString(R.string.lottery_dialog_4), close.getText().toString());

        dialog.findViewById(R.id.lottery_dialog_button1).performClick();
        // The dialog's first button starts the invite screen.
        assertEquals(DrarobexInviteFriendActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        close.performClick();
        // The third button dismisses the dialog.
        assertEquals(false, dialog.isShowing());
    }

    @Test
    public void aDrawAnswerShowsTheDrawsLeft() throws Exception {
        server = new TestSupport.Server(500, new byte[0]);
        DrarobexLotteryActivity activity = Robolectric.buildActivity(DrarobexLotteryActivity.class).setup().get();
        // Waits until the start-up count request has reached the server before the state below is
        // set.
        TestSupport.idleUntil(() -> server.requests.size() == 1);
        // The count is set to 3 beforehand, so the 2 shown afterwards comes from the draw answer.
        ApiClient.getInstance().setRemainingTimes(3);
        // Gives the activity a non-null spinAnimator before the callback runs.
        activity.spinAnimator = new ObjectAnimator();
        // No server answer is readable (its fields are hidden): the draw's handler reads one saying 2 are left.
        new LotteryDrawCallback(activity).onSuccess(new JSONObject("{\"\":2}"));
        assertEquals("2", activity.countText.getText().toString());
    }
}
