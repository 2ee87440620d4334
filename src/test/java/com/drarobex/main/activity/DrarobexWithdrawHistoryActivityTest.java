package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.feilun.main.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexWithdrawHistoryActivityTest {
    private TestSupport.Server server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anAnswerWithoutRecordsShowsTheEmptyText() throws Exception {
        server = new TestSupport.Server("{}");
        DrarobexWithdrawHistoryActivity activity = Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.withdraw_no_history), activity.emptyView.getText().toString());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }

    @Test
    public void aFailedRequestShowsTheRetryText() throws Exception {
        server = new TestSupport.Server(500, new byte[0]);
        DrarobexWithdrawHistoryActivity activity = Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.load_error), activity.emptyView.getText().toString());
        activity.emptyView.performClick();
        TestSupport.idleUntil(() -> server.requests.size() == 2);
        assertEquals(2, server.requests.size());
    }
}
