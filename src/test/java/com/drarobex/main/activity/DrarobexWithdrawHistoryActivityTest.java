/*
 * Robolectric tests of how the withdrawal history screen loads its pages from a local test server.
 * Each test creates its own server before building the activity and waits until the empty view is
 * shown. Four cases are covered: an answer with no records, and an answer the screen treats as an
 * error. A failed request must show retry text that sends a new request. A further page must leave
 * no loading dialog behind.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.feilun.main.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexWithdrawHistoryActivityTest {
    private TestSupport.Server server;

    /**
     * Every test must assign server before this runs, or this step fails on a null reference.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anAnswerWithoutRecordsShowsTheEmptyText() throws Exception {
        server = new TestSupport.Server("{}");
        DrarobexWithdrawHistoryActivity activity = Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class).setup().get();
        // Polls until the first load has shown the empty view; the request runs off the main
        // thread, so nothing can be asserted right after setup.
        TestSupport.idleUntil(() -> activity.emptyView.getVisibility() == View.VISIBLE);
        // No server answer is readable (its fields are hidden): a readable one goes to the handler of a new load.
        activity.loadFailed = false;
        // Inner class instances need an enclosing one: the listener is made on the activity as a
        // first-page load (true) and the handler on that listener, so onSuccess updates this
        // activity's views.
        DrarobexWithdrawHistoryActivity.WithdrawPageListener listener = activity.new WithdrawPageListener(activity, true);
        listener.new WithdrawPageResponseHandler(listener).onSuccess(new JSONObject());
        // An answer with no records shows the no-history text and hides the list.
        assertEquals(activity.getString(R.string.withdraw_no_history), activity.emptyView.getText().toString());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
    }

    @Test
    public void anErrorAnswerShowsTheRetryText() throws Exception {
        server = new TestSupport.Server("{}");
        DrarobexWithdrawHistoryActivity activity = Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.load_error), activity.emptyView.getText().toString());
        assertFalse(activity.loading);
    }

    @Test
    public void aFailedRequestShowsTheRetryText() throws Exception {
        // Built with a 500 status and an empty body, so the screen's request fails.
        server = new TestSupport.Server(500, new byte[0]);
        DrarobexWithdrawHistoryActivity activity = Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.load_error), activity.emptyView.getText().toString());
        // Tapping the retry text starts the load again, which the server records as a second
        // request.
        activity.emptyView.performClick();
        TestSupport.idleUntil(() -> server.requests.size() == 2);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void aFurtherPageLeavesNoLoadingDialog() throws Exception {
        server = new TestSupport.Server(500, new byte[0]);
        DrarobexWithdrawHistoryActivity activity = Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.emptyView.getVisibility() == View.VISIBLE);
        // Loads a page that is not the first (false); the test then waits for its request and for
        // loading to clear.
        activity.loadPage(false, 0);
        TestSupport.idleUntil(() -> server.requests.size() == 2 && !activity.loading);
        // Idling the main looper runs anything posted from the failed answer before the latest
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
