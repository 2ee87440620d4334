package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.feilun.main.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexLotteryActivityTest {
    private TestSupport.Server server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void spinWithNoDrawsLeftShowsTheLaterDialog() throws Exception {
        server = new TestSupport.Server(500, new byte[0]);
        DrarobexLotteryActivity activity = Robolectric.buildActivity(DrarobexLotteryActivity.class).setup().get();
        // The counts request fails, so the draws left stay at none.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.get_lottery_count_fail), ShadowToast.getTextOfLatestToast());

        activity.startImage.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.lottery_later), ((TextView) dialog.findViewById(R.id.lottery_dialog_title)).getText().toString());
        TextView close = dialog.findViewById(R.id.lottery_dialog_button3);
        assertEquals(activity.getString(R.string.lottery_dialog_4), close.getText().toString());

        dialog.findViewById(R.id.lottery_dialog_button1).performClick();
        assertEquals(DrarobexInviteFriendActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        close.performClick();
        assertEquals(false, dialog.isShowing());
    }
}
