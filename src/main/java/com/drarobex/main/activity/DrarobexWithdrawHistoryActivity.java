/*
 * Lists the user's withdrawal history in a paged RecyclerView. loadPage posts a request, and
 * WithdrawPageListener receives the HTTP state; its inner handler parses each order into a
 * WithdrawRecord and appends it to withdrawList, clearing the list first on a refresh. It then
 * stores the next cursor and the hasMore flag, and renderList redraws the list. The loading,
 * loadFailed, hasMore and lastId fields are shared by these callbacks and by a scroll listener
 * that starts the next page near the end of the list. A refresh shows a loading dialog and
 * rebuilds the adapter, while later pages update the existing adapter.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.adapter.PromotionListAdapter;
import com.drarobex.main.adapter.WithdrawListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.JsonResponseCallback;
import unnamed.LoadListener;
import unnamed.LoadingDialog;
import unnamed.RequestParams;
import unnamed.StringDecoder;
import unnamed.WithdrawRecord;

public class DrarobexWithdrawHistoryActivity extends BaseActivity {

    /**
     * Taken from each successful response; the scroll listener only loads another page while this
     * is true.
     */
    public boolean hasMore = false;
    /**
     * Paging cursor, 0 before the first response and replaced by each successful response. It is
     * sent only for non-refresh loads.
     */
    public long lastId = 0;
    /**
     * Set by loadPage and cleared by both success and failure, so the scroll listener does not
     * start a second request while one is running.
     */
    public boolean loading = false;
    /**
     * Cleared at the start of every load and set on failure; renderList uses it to choose between
     * error output and the data or empty text.
     */
    public boolean loadFailed = false;

    public TextView emptyView;
    public RecyclerView recyclerView;
    /**
     * Holds only the latest request; loadPage cancels the previous one before replacing it.
     */
    public HttpRequest httpRequest;

    /**
     * The same list object is handed to the adapter and updated in place by each response.
     */
    public ArrayList withdrawList = new ArrayList();

    /**
     * Retry from the empty error view. Because refresh is true, lastId is not sent, so the first
     * page is requested again.
     */
    private void onRefreshClick(View view) {
        loadPage(true, lastId);
    }

    /**
     * Load more from the list footer, which continues from the stored cursor.
     */
    private void onLoadMoreClick(View view) {
        loadPage(false, lastId);
    }

    /**
     * For a first page the current adapter is ignored, so a new adapter is built over the
     * refreshed list.
     */
    private void renderList(boolean firstPage) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (firstPage) {
            adapter = null;
        }

        // With no rows, the list is hidden. After a failure the text becomes a tap-to-retry error;
        // otherwise it reads as no history.
        if (this.withdrawList == null || this.withdrawList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if (loadFailed) {
                emptyView.setText(R.string.load_error);
                emptyView.setOnClickListener(this::onRefreshClick);
            } else {
                emptyView.setText(R.string.withdraw_no_history);
            }
            recyclerView.setVisibility(View.GONE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        if (adapter == null) {
            adapter = new WithdrawListAdapter(this, this.withdrawList, this.hasMore,
                    this::onLoadMoreClick);
            recyclerView.setAdapter(adapter);
        } else {
            WithdrawListAdapter withdrawListAdapter = (WithdrawListAdapter) adapter;
            int count = adapter.getItemCount();
            // On failure the existing rows are kept and only the adapter's error flag changes; on
            // success the new data and hasMore are pushed in.
            if (loadFailed) {
                withdrawListAdapter.setLoading(false);
                withdrawListAdapter.setLoadError(true);
            } else {
                withdrawListAdapter.setData(this.withdrawList);
                withdrawListAdapter.setLoading(false);
                withdrawListAdapter.setLoadError(false);
                withdrawListAdapter.hasMore = this.hasMore;
            }
            // count was read before setData, so the position notified is the last item of the
            // adapter as it stood before this update.
            withdrawListAdapter.notifyItemChanged(count - 1);
        }

        // Listeners are cleared before one is added, because renderList runs after every load and
        // stacked listeners would each start a load.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
                int totalCount = linearLayoutManager.getItemCount();
                // Loads when the last visible item is within one of the end (10 items with
                // position 9 visible gives 10 - 9 = 1 < 2), no load is running, more pages exist,
                // the last load did not fail, the scroll is downward, and there is more than one
                // item.
                if (totalCount - lastPosition < 2 && !loading && hasMore && !loadFailed && dy > 0 && totalCount > 1) {
                    PromotionListAdapter listAdapter = (PromotionListAdapter) recyclerView.getAdapter();
                    listAdapter.setLoading(true);
                    loadPage(false, lastId);
                }
            }
        });
    }

    /**
     * Receives HTTP state for one page request and remembers whether that request was a refresh,
     * which controls dialog dismissal and list clearing.
     */
    class WithdrawPageListener implements LoadListener {

        private final DrarobexWithdrawHistoryActivity activity;
        private final boolean refresh;

        WithdrawPageListener(DrarobexWithdrawHistoryActivity activity, boolean refresh) {
            this.activity = activity;
            this.refresh = refresh;
        }

        /**
         * Turns the parsed JSON into records and updates the activity's shared paging fields.
         */
        class WithdrawPageResponseHandler implements JsonResponseCallback {

            private final WithdrawPageListener listener;

            WithdrawPageResponseHandler(WithdrawPageListener listener) {
                this.listener = listener;
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The cursor and hasMore are updated before the orders are parsed, so the next
                // loadPage continues after this page.
                listener.activity.lastId = response.optLong(StringDecoder.decode("", ""));
                listener.activity.hasMore = response.optBoolean(StringDecoder.decode("", ""));

                // A refresh replaces the list instead of appending to it, so reloading never
                // duplicates rows.
                if (listener.refresh) {
                    if (listener.activity.withdrawList != null) {
                        listener.activity.withdrawList.clear();
                    }
                }

                JSONArray orders = response.optJSONArray(StringDecoder.decode("", ""));
                // A missing or empty orders array adds nothing; after a refresh this leaves the
                // list empty, and renderList then shows the no-history text.
                if (orders != null && orders.length() > 0) {
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject object = orders.optJSONObject(i);
                        WithdrawRecord record = new WithdrawRecord();
                        record.orderId = object.optString(StringDecoder.decode("", ""));
                        record.type = object.optInt(StringDecoder.decode("", ""));
                        record.account = object.optString(StringDecoder.decode("", ""));
                        // Only type 1 records carry received amount, network and fee; other
                        // records keep the default values of those fields.
                        if (record.type == 1) { // 虚拟币提现
                            record.receivedAmount = object.optDouble(StringDecoder.decode("", ""));
                            record.networkType = object.optInt(StringDecoder.decode("", ""));
                            record.fee = object.optDouble(StringDecoder.decode("", ""));
                            record.networkName = object.optString(StringDecoder.decode("", ""));
                        }
                        record.status = object.optInt(StringDecoder.decode("", ""));
                        record.time = object.optLong(StringDecoder.decode("", ""));
                        // The amount is kept as an integer in hundredths and divided by 100 only
                        // for display.
                        record.amount = object.optInt(StringDecoder.decode("", ""));
                        listener.activity.withdrawList.add(record);
                    }
                }

                // loading is cleared before the redraw so the scroll listener can trigger the next
                // page.
                listener.activity.loading = false;
                AppContext.runOnUiThread(() -> {
                    renderList(refresh);
                });
            }

            @Override
            public void onFailure(int code, String message) {
                // Setting loadFailed makes renderList show the error state, and the toast shows
                // the server message.
                activity.loading = false;
                activity.loadFailed = true;
                AppContext.runOnUiThread(() -> {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    activity.renderList(refresh);
                });
            }
        }

        /**
         * Redraws as a non-first page, so existing rows and the adapter are kept. If the list is
         * empty, the retry error text is shown instead.
         */
        private void showLoadError() {
            activity.renderList(false);
        }

        @Override
        public void onStateChanged(HttpClient request, int eventType, Object eventData) {
            switch (eventType) {
                case HttpClient.STATUS_SUCCESS:
                    WithdrawPageResponseHandler handler = new WithdrawPageResponseHandler(WithdrawPageListener.this);
                    String response = (String) eventData;
                    // The loading dialog is shown only for refreshes, so it is dismissed only for
                    // them.
                    if (refresh) {
                        LoadingDialog.dismiss();
                    }
                    // The response body arrives as a String in eventData and is handed to the
                    // handler on the UI thread, where renderList also reads the list and flags.
                    AppContext.runOnUiThread(() -> ApkUtils.handleJsonResponse(response, handler));
                    break;
                case HttpClient.STATUS_FAILED:
                    activity.loading = false;
                    activity.loadFailed = true;
                    if (refresh) {
                        LoadingDialog.dismiss();
                    }
                    AppContext.runOnUiThread(this::showLoadError);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_history);

        emptyView = findViewById(R.id.withdraw_no_history_text);
        recyclerView = findViewById(R.id.withdraw_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The first load is a refresh, so no cursor is sent and the loading dialog is shown.
        loadPage(true, lastId);
    }

    /**
     * Starts one page request. A refresh fetches from the start and clears the list when the
     * response arrives, while a non-refresh request sends lastId to get the page after it.
     */
    public final void loadPage(boolean refresh, long lastId) {
        loading = true;
        loadFailed = false;

        // Only one request is kept in flight; the previous one is cancelled before a new one is
        // made.
        if (this.httpRequest != null) {
            this.httpRequest.cancel();
        }

        ArrayMap<String, String> parms = new ArrayMap<>();
        if (refresh) {
            LoadingDialog.show(this, getText(R.string.string_loading), null);
        }

        // The cursor is added only for later pages, so a refresh requests from the start whatever
        // lastId is passed.
        if (!refresh) {
            parms.put(StringDecoder.decode("", ""), String.valueOf(lastId));
        }

        parms.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));

        this.httpRequest = new HttpRequest();
        // A new listener per request carries that request's refresh flag into the response
        // handling.
        this.httpRequest.setCallback(new WithdrawPageListener(this, refresh));
        this.httpRequest.post(RequestParams.withdrawHistoryUrl(), RequestParams.build(parms));
    }
}
