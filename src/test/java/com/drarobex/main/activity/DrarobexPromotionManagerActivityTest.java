/*
 * Robolectric tests for the promotion manager screen, each run against a local test server whose
 * recorded requests show how many loads the screen sent. The setup builds one activity and waits
 * until its first load has finished, so every test starts from the error state that the server's
 * answer leaves. The tests then drive the date range controls, the withdraw method dialog and list
 * paging. Where the data answer can't fill the activity's fields, a test sets them directly, then
 * checks both the views and the request count.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.main.adapter.PromotionListAdapter;
import com.drarobex.main.dataPickup.widget.DateScrollerDialog;
import com.feilun.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import unnamed.ApkUtils;
import unnamed.PromotionItem;
import unnamed.StringDecoder;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexPromotionManagerActivityTest {
    /**
     * Created before the activity is built and stopped after every test; its requests list is what
     * the tests count.
     */
    private TestSupport.Server server;
    private DrarobexPromotionManagerActivity activity;

    @Before
    public void open() throws Exception {
        // The data answer can't be read (its fields are hidden), so the figures stay as they open.
        server = new TestSupport.Server("{}");
        activity = Robolectric.buildActivity(DrarobexPromotionManagerActivity.class).setup().get();
        // The first load counts as done only when one request has been sent, the latest dialog is
        // hidden and the loading flag is clear; the request runs off the main thread, so asserting
        // straight after setup would race it.
        TestSupport.idleUntil(() -> server.requests.size() == 1 && !ShadowDialog.getLatestDialog().isShowing() && !activity.loading);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anErrorAnswerEndsTheLoadAndShowsTheRetryText() {
        assertFalse(activity.loading);
        assertEquals(activity.getString(R.string.load_error), activity.noDetailView.getText().toString());
    }

    @Test
    public void weekRangeAndDateDialogRequestTheirRange() throws Exception {
        // Seven calendar days ending today: 6 × 24 × 3600 × 1000 = 518,400,000 ms before today's
        // start, computed before the click so both sides use the same day boundary.
        long weekStart = ApkUtils.getTodayStartMillis() - 6 * 24 * 3600 * 1000L;
        activity.findViewById(R.id.quick_week_group).performClick();
        assertEquals(weekStart, activity.startTime);
        assertEquals(" " + activity.getString(R.string.to) + " ", activity.dataContentView.getText().toString());
        // Each range change sends one more request, so the count goes from the setup's 1 to 2.
        TestSupport.idleUntil(() -> server.requests.size() == 2);
        assertEquals(2, server.requests.size());

        activity.findViewById(R.id.promotion_data_select_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by the tag the screen shows it under; the main looper was idled just
        // before so the fragment transaction has run.
        DateScrollerDialog dialog = (DateScrollerDialog) activity.getSupportFragmentManager().findFragmentByTag(StringDecoder.decode("", ""));
        // Confirming keeps the week start picked above, ends the range at today's start and sends
        // the third request.
        dialog.getDialog().findViewById(R.id.tv_sure).performClick();
        assertEquals(weekStart, activity.startTime);
        assertEquals(ApkUtils.getTodayStartMillis(), activity.endTime);
        TestSupport.idleUntil(() -> server.requests.size() == 3);
        assertEquals(3, server.requests.size());
    }

    @Test
    public void theDateDialogClosesWhenTheScreenIsRecreated() {
        ActivityController<DrarobexPromotionManagerActivity> controller =
                Robolectric.buildActivity(DrarobexPromotionManagerActivity.class).setup();
        // A separate activity is built here so it can be recreated through its own controller.
        controller.get().findViewById(R.id.promotion_data_select_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate(); // its listener and range are not kept
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation nothing is found under the dialog's tag, so the dialog is not restored.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(StringDecoder.decode("", "")));
    }

    @Test
    public void withdrawMethodDialogOpensTheWithdrawForm() {
        // The balance, minimum and methods come in the (unreadable) data answer; set as it would set them.
        activity.balance = 30000;
        activity.minWithdraw = 20000;
        activity.payMethods = 1;
        activity.updateViews(true);
        // Enabled because the balance of 30000 is above the minimum of 20000 and a pay method is
        // set; updateViews(true) applies these fields to the views.
        assertTrue(activity.withdrawButton.isEnabled());

        activity.withdrawButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.usdt_method), ((TextView) dialog.findViewById(R.id.first_pay_title)).getText().toString());
        // With payMethods set to 1 only the first method row is offered; the second row stays
        // GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.second_pay_group).getVisibility());
        dialog.findViewById(R.id.first_pay_group).performClick();
        // Choosing the method starts the withdraw form for a result, with request code 1.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrarobexGetIncomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        ArrayList<PromotionItem> items = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            items.add(new PromotionItem());
        }
        // Thirty rows fill positions 0 to 29, so with hasMore the footer sits at position 30.
        activity.promotionList = items;
        // As a read page answer leaves it: more pages, no request running.
        activity.hasMore = true;
        activity.loading = false;
        activity.loadFailed = false;
        activity.updateViews(true);
        RecyclerView list = activity.detailList;
        shadowOf(Looper.getMainLooper()).idle();
        // A scroll far past the content brings the footer into view, which asks for the next page.
        list.scrollBy(0, 100000);
        // The footer while the page loads (its answer is read on the UI thread, after this).
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(30);
        assertTrue(list.getAdapter() instanceof PromotionListAdapter);
        assertEquals(activity.getString(R.string.string_loading), ((TextView) footer.itemView.findViewById(R.id.promotion_loading_view)).getText().toString());
        TestSupport.idleUntil(() -> server.requests.size() == 2);
        assertEquals(2, server.requests.size());
    }
}
