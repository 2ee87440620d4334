/*
 * Robolectric tests of the promotion list adapter, with view holders created and bound by hand
 * under a plain FrameLayout. The first test reads the footer text for each paging state. It also
 * checks that tapping an error footer calls the load listener once and shows loading again. The
 * second test uses the withdraw subclass to check one row's title and status text. It also checks
 * that tapping the row opens the withdrawal detail screen with the record in its intent.
 */
package com.drarobex.main.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.main.activity.DrarobexWithdrawDetailActivity;
import com.drarobex.main.adapter.holder.PromotionItemFooterHolder;
import com.drarobex.main.adapter.holder.WithdrawItemHolder;
import com.feilun.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.StringDecoder;
import unnamed.WithdrawRecord;

@RunWith(RobolectricTestRunner.class)
public class PromotionListAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout parent = new FrameLayout(activity);

    /**
     * Creates a fresh holder of the view type at the last position and binds it there, so the text
     * follows the adapter's current flags; with an empty list the last position is the footer.
     */
    private String footerText(PromotionListAdapter adapter) {
        RecyclerView.ViewHolder footer = adapter.onCreateViewHolder(parent, adapter.getItemViewType(adapter.getItemCount() - 1));
        adapter.onBindViewHolder(footer, adapter.getItemCount() - 1);
        return ((PromotionItemFooterHolder) footer).loadingView.getText().toString();
    }

    @Test
    public void footerTellsThePagingStateAndRetriesAFailedPage() {
        AtomicInteger loads = new AtomicInteger();
        // The listener only counts its calls, so the test can see when the footer asks for a load.
        PromotionListAdapter adapter = new PromotionListAdapter(activity, new ArrayList<>(), true, v -> loads.incrementAndGet());
        // An empty list still has one item, the footer.
        assertEquals(1, adapter.getItemCount());
        assertEquals(activity.getString(R.string.string_loading), footerText(adapter));
        // With no more pages, the same footer reads no-more-data.
        adapter.hasMore = false;
        assertEquals(activity.getString(R.string.no_more_data), footerText(adapter));

        adapter.setLoadError(true);
        // View type 1 gives a footer holder, as the cast below requires; it is bound at position
        // 0, the footer's place in an empty list.
        RecyclerView.ViewHolder footer = adapter.onCreateViewHolder(parent, 1);
        adapter.onBindViewHolder(footer, 0);
        PromotionItemFooterHolder holder = (PromotionItemFooterHolder) footer;
        assertEquals(activity.getString(R.string.load_error), holder.loadingView.getText().toString());
        // Tapping the error text retries: the listener runs once and the footer switches back to
        // the loading text at once.
        holder.loadingView.performClick();
        assertEquals(1, loads.get());
        assertEquals(activity.getString(R.string.string_loading), holder.loadingView.getText().toString());
    }

    @Test
    public void withdrawRowsShowTheirStatusAndOpenTheirDetail() {
        WithdrawRecord record = new WithdrawRecord();
        record.type = 1;
        record.status = 4;
        record.amount = 2500;
        // WithdrawListAdapter is held as a PromotionListAdapter, so creation and binding go
        // through the base type's methods.
        PromotionListAdapter adapter = new WithdrawListAdapter(activity, new ArrayList<>(Collections.singletonList(record)), false, v -> { });
        WithdrawItemHolder row = (WithdrawItemHolder) adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(row, 0);
        // Type 1 shows the USDT method title and status 4 shows the account error text.
        assertEquals(activity.getString(R.string.usdt_method), row.title.getText().toString());
        assertEquals(activity.getString(R.string.account_error), row.status.getText().toString());

        row.itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrarobexWithdrawDetailActivity.class.getName(), next.getComponent().getClassName());
        // The record travels as a serializable extra; reading back its amount of 2500 shows the
        // tapped row's record was passed.
        assertEquals(2500, ((WithdrawRecord) next.getSerializableExtra(StringDecoder.decode("", ""))).amount);
    }
}
