/*
 * Shows a promotion earnings screen with totals, an income breakdown, a paged list of promotion
 * records, and a withdraw button that opens a payment-method sheet. Each date choice (quick week,
 * quick month or the picker dialog) sets startTime, endTime and pageCursor through setDateRange
 * and calls requestPromotionData, which keeps one request at a time and attaches a LoadCallback.
 * LoadCallback and ResponseHandler write the parsed results straight into this activity's public
 * fields and flags, then call updateViews on the UI thread. The shared flags loading, loadFailed
 * and hasMore gate the scroll-triggered load of further pages, which continue from pageCursor.
 */
package com.drarobex.main.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.adapter.PromotionListAdapter;
import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import unnamed.DateRangeListener;
import unnamed.DateRangeType;
import unnamed.HttpRequest;
import unnamed.LoadingDialog;
import unnamed.RequestParams;
import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.StringDecoder;

public class DrarobexPromotionManagerActivity extends BaseActivity {

    /**
     * The pattern comes from StringDecoder; formatDate uses it only for the range label in
     * dataContentView.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode("", ""), Locale.ENGLISH);

    public TextView dataContentView;
    public Button withdrawButton;
    public TextView totalMoneyView;
    public TextView registerCountView;
    public TextView currentIncomeView;
    public TextView proxyMoneyView;
    public TextView balanceHitView;
    public RecyclerView detailList;
    public TextView noDetailView;
    public TextView headRewardIncomeView;
    public TextView headProxyIncomeView;
    public TextView headDirectIncomeView;
    public TextView headIncomeView;
    /**
     * Raw list of PromotionItem objects filled by ResponseHandler, cleared in place on a refresh
     * and appended to on a load-more; the same object is handed to PromotionListAdapter.
     */
    public ArrayList promotionList;
    /**
     * Money fields are held in hundredths, since every display divides by 100.0: a balance of
     * 12345 is shown as 123.45.
     */
    public int balance;
    public int registerCount;
    public int proxyMoney;
    public int totalMoney;
    public int totalIncome;
    public int rewardsIncome;
    public int proxyIncome;
    public int directIncome;
    /**
     * Read with optDouble only on a refresh, and passed only to the first payment method's screen.
     */
    public double withdrawableMoney;

    /**
     * The request in flight; requestPromotionData cancels it before creating the next one, so only
     * the newest request is kept.
     */
    public HttpRequest httpTask;
    /**
     * The default range runs from the start of today to now, but these bounds are not sent while
     * useDefaultRange is true.
     */
    public long startTime = ApkUtils.getTodayStartMillis();
    public long endTime = System.currentTimeMillis();
    /**
     * Withdraw threshold in hundredths (20000 shows as 200.0), replaced by every successful
     * response.
     */
    public int minWithdraw = 20000;
    /**
     * Bitmask from the server: bit 0x1 enables the first payment row and bit 0x2 the second.
     */
    public int payMethods;
    /**
     * These three flags are also written by LoadCallback and ResponseHandler and together decide
     * whether scrolling may request another page.
     */
    public boolean hasMore = false;
    public boolean loading = false;
    public boolean loadFailed = false;
    /**
     * Cleared by any quick range or picked range and never set back to true, so from then on every
     * request carries explicit bounds.
     */
    public boolean useDefaultRange = true;
    /**
     * End bound for the next page: it starts at endTime, is reset by setDateRange, and is
     * overwritten by the server value in each successful response.
     */
    public long pageCursor = endTime;

    /**
     * The fields are updated before the request, so requestPromotionData receives the picked
     * bounds.
     */
    public DateRangeListener dateListener = new DateRangeListener() {
        @Override
        public void onDateSelected(DateScrollerDialog dialog, long start, long end) {
            useDefaultRange = false;
            setDateRange(start, end);
            requestPromotionData(true, startTime, endTime);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches both startActivityForResult calls in the withdraw sheet; a
        // RESULT_OK reloads totals and list from scratch.
        if (resultCode == RESULT_OK && requestCode == 1) {
            requestPromotionData(true, startTime, endTime);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_manager);
        LoopTitleBar title = findViewById(R.id.promotion_manager_tile);
        title.setRightButton(0, R.string.withdraw_history, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DrarobexPromotionManagerActivity.this, DrarobexWithdrawHistoryActivity.class));
            }
        });

        withdrawButton = findViewById(R.id.promotion_withdraw_button);
        dataContentView = findViewById(R.id.promotion_data_content);
        currentIncomeView = findViewById(R.id.current_income);
        balanceHitView = findViewById(R.id.promotion_balance_hit);
        totalMoneyView = findViewById(R.id.promotion_total_money);
        proxyMoneyView = findViewById(R.id.promotion_proxy_money);
        registerCountView = findViewById(R.id.promotion_register_num);
        headIncomeView = findViewById(R.id.promotion_head_income);
        headDirectIncomeView = findViewById(R.id.promotion_head_direct_income);
        headProxyIncomeView = findViewById(R.id.promotion_head_proxy_income);
        headRewardIncomeView = findViewById(R.id.promotion_head_reward_income);

        // The starting hint 200.0 matches the default minWithdraw of 20000 / 100; updateViews
        // later replaces it with the server threshold.
        balanceHitView.setText(String.format(getString(R.string.get_income_hit), 200.0));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.quick_week_group:
                        useDefaultRange = false;
                        // Today's midnight minus 6 days gives a 7-day window that includes today;
                        // 24*60*60*1000*6 = 518,400,000 still fits in int.
                        long start = ApkUtils.getTodayStartMillis() - 24 * 60 * 60 * 1000 * 6;
                        long end = System.currentTimeMillis();
                        // The request uses the local start and end; setDateRange then copies them
                        // into the fields and resets pageCursor to end.
                        requestPromotionData(true, start, end);
                        setDateRange(start, end);
                        break;
                    case R.id.quick_month_group:
                        useDefaultRange = false;
                        // The L suffix keeps this in long arithmetic: 30 days is 2,592,000,000 ms,
                        // beyond int range, giving the 30 days before today plus today.
                        start = ApkUtils.getTodayStartMillis() - 24L * 60 * 60 * 1000 * 6 * 5;
                        end = System.currentTimeMillis();
                        requestPromotionData(true, start, end);
                        setDateRange(start, end);
                        break;
                    case R.id.promotion_data_select_group:
                        // The dialog gets bounds roughly 100 years either side of now and opens on
                        // the current startTime and endTime; the chosen range comes back through
                        // dateListener.
                        DateScrollerDialog dateDialog = new DateScrollerDialog.Builder().setStyle(DateRangeType.DATE)
                                .setEndTime(System.currentTimeMillis() - 100l * 365l * 24l * 60l * 60l * 1000l)
                                .setStartTime(System.currentTimeMillis() + 100l * 365l * 24l * 60l * 60l * 1000l)
                                .setTimeRange(startTime, endTime)
                                .setListener(dateListener).build();
                        // The isAdded check stops a repeated tap from adding the dialog fragment a
                        // second time while it is showing.
                        if (dateDialog != null && !dateDialog.isAdded()) {
                            dateDialog.show(getSupportFragmentManager(), StringDecoder.decode("", ""));
                        }
                        break;
                    case R.id.promotion_withdraw_button:
                        // The sheet is built anew on each tap, so the rows always reflect the
                        // latest payMethods and balance.
                        final Dialog selectDialog = new Dialog(DrarobexPromotionManagerActivity.this, R.style.dialog_default);
                        View dialogView = LayoutInflater.from(DrarobexPromotionManagerActivity.this).inflate(R.layout.select_account_dialog_layout, null);
                        dialogView.findViewById(R.id.select_method_close).setOnClickListener( (View vv) -> selectDialog.dismiss() );

                        ((TextView) dialogView.findViewById(R.id.select_account_title)).setText(R.string.select_method);
                        // Example: payMethods 3 shows both rows, 2 hides the first, 0 hides both;
                        // the third row is hidden in every case.
                        if ((payMethods & 0x1) == 0x1) {
                            ((TextView) dialogView.findViewById(R.id.first_pay_title)).setText(R.string.usdt_method);
                            ((TextView) dialogView.findViewById(R.id.first_pay_title_hit)).setText(R.string.usdt_method_hit);
                            ((ImageView) dialogView.findViewById(R.id.first_pay)).setImageResource(R.drawable.usdt_method_icon);
                            dialogView.findViewById(R.id.first_pay_group).setOnClickListener( (View vv) -> {
                                // Sends method 1, the balance and withdrawableMoney; request code
                                // 1 makes onActivityResult reload after a RESULT_OK.
                                startActivityForResult(new Intent(DrarobexPromotionManagerActivity.this, DrarobexGetIncomeActivity.class)
                                    .putExtra(StringDecoder.decode("", ""), 1).putExtra(StringDecoder.decode("", ""), balance).putExtra(StringDecoder.decode("", ""), withdrawableMoney), 1);
                                selectDialog.dismiss();
                            } );
                        } else {
                            dialogView.findViewById(R.id.first_pay_group).setVisibility(View.GONE);
                        }
                        if ((payMethods & 0x2) == 0x2) {
                            ((ImageView) dialogView.findViewById(R.id.second_pay)).setImageResource(R.drawable.alipay_method_icon);
                            ((TextView) dialogView.findViewById(R.id.second_pay_title)).setText(R.string.alipay_method);
                            ((TextView) dialogView.findViewById(R.id.second_pay_title_hit)).setText(R.string.alipay_method_hit);
                            dialogView.findViewById(R.id.second_pay_group).setOnClickListener( (View vv) -> {
                                // The second method sends 2 and the balance only.
                                startActivityForResult(new Intent(DrarobexPromotionManagerActivity.this, DrarobexGetIncomeActivity.class)
                                    .putExtra(StringDecoder.decode("", ""), 2).putExtra(StringDecoder.decode("", ""), balance), 1);
                                selectDialog.dismiss();
                            });
                        } else {
                            dialogView.findViewById(R.id.second_pay_group).setVisibility(View.GONE);
                        }
                        dialogView.findViewById(R.id.third_pay_group).setVisibility(View.GONE);

                        selectDialog.setContentView(dialogView);
                        // Read after setContentView so the inflated view has layout params to
                        // change; the sheet then spans the screen width and sits at the bottom.
                        ViewGroup.LayoutParams dialogParam = dialogView.getLayoutParams();
                        //屏幕宽度
                        dialogParam.width = getResources().getDisplayMetrics().widthPixels;
                        dialogView.setLayoutParams(dialogParam);
                        //设置位置
                        selectDialog.getWindow().setGravity(Gravity.BOTTOM);
                        selectDialog.show();
                        break;
                }
            }
        }; 

        // All four controls share the one listener, which switches on the view id.
        findViewById(R.id.quick_week_group).setOnClickListener(listener);
        findViewById(R.id.quick_month_group).setOnClickListener(listener);
        findViewById(R.id.promotion_data_select_group).setOnClickListener(listener);
        withdrawButton.setOnClickListener(listener);

        noDetailView = findViewById(R.id.promotion_no_detail_view);

        // Until a range is chosen the label shows the all-range text instead of dates.
        dataContentView.setText(R.string.app_all);

        detailList = findViewById(R.id.promotion_detail_list);
        detailList.setLayoutManager(new LinearLayoutManager(this));

        // The fields are still zero here, so these show zero amounts until the first response
        // arrives.
        currentIncomeView.setText(String.format(StringDecoder.decode("", ""), balance / 100.0));
        totalMoneyView.setText(String.format(StringDecoder.decode("", ""), totalMoney / 100.0));
        proxyMoneyView.setText(String.format(StringDecoder.decode("", ""), proxyMoney / 100.0));
        registerCountView.setText(String.valueOf(registerCount));
        headIncomeView.setText(String.format(getString(R.string.income_money), totalIncome/100.0));
        headDirectIncomeView.setText(String.format(getString(R.string.derect_income_detail), directIncome/100.0));
        headProxyIncomeView.setText(String.format(getString(R.string.proxy_income_detail), proxyIncome/100.0));
        headRewardIncomeView.setText(String.format(getString(R.string.rewards_income_detail), rewardsIncome/100.0));

        // First load is a refresh with the default range, so no start or end parameters are sent.
        requestPromotionData(true, startTime, pageCursor);
    }


    public String formatDate(long date) {
        return dateFormat.format(new Date(date));
    }

    /**
     * Resetting pageCursor to the new end makes paging restart from the latest end of the new
     * range.
     */
    public final void setDateRange(long start, long end) {
        startTime = start;
        endTime = end;
        pageCursor = endTime;
        String data = formatDate(startTime) + " " + getString(R.string.to) + " " + formatDate(endTime);
        dataContentView.setText(data);
    }

    /**
     * The startTime and endTime parameters shadow the fields, so callers decide the bounds sent;
     * the fields are not changed here.
     */
    public final void requestPromotionData(boolean refresh, long startTime, long endTime) {
        // Setting loading first keeps the scroll listener from starting a second page load while
        // this one runs.
        loading = true;
        loadFailed = false;

        if (httpTask != null) {
            httpTask.cancel();
        }
        Map map = new ArrayMap<String, String>();
        // Only a refresh shows the loading dialog, which LoadCallback dismisses for refresh
        // requests.
        if (refresh) {
            map.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            LoadingDialog.show(this, getText(R.string.string_loading), null);
        }
        if (!useDefaultRange) {
            map.put(StringDecoder.decode("", ""), String.valueOf(startTime));
            map.put(StringDecoder.decode("", ""), String.valueOf(endTime));
        }
        map.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));

        httpTask = new HttpRequest();
        // The callback carries refresh so the response handler knows whether to replace or append
        // the list.
        httpTask.setCallback(new LoadCallback(this, refresh));
        httpTask.post(RequestParams.promotionDataUrl(), RequestParams.build(map));
    }

    /**
     * A load-more is not a refresh: no loading dialog, and the page ends at pageCursor.
     */
    public final void onLoadMoreClick(View v) {
        requestPromotionData(false, startTime, pageCursor);
    }

    /**
     * Retry reloads as a refresh, clearing the list and rebuilding the adapter on success.
     */
    public final void onRetryClick(View v) {
        requestPromotionData(true, startTime, pageCursor);
    }

    /**
     * invalidate is true after a successful refresh, rewriting the header and rebuilding the
     * adapter; false after a failure or a load-more, which only updates the existing adapter.
     */
    public final void updateViews(boolean invalidate) {
        if (invalidate) {
            currentIncomeView.setText(String.format(StringDecoder.decode("", ""), balance / 100.0));
            totalMoneyView.setText(String.format(StringDecoder.decode("", ""), totalMoney / 100.0));
            proxyMoneyView.setText(String.format(StringDecoder.decode("", ""), proxyMoney / 100.0));
            registerCountView.setText(String.valueOf(registerCount));
            balanceHitView.setText(String.format(getString(R.string.get_income_hit), minWithdraw/100.0));
            headIncomeView.setText(String.format(getString(R.string.income_money), totalIncome/100.0));
            headDirectIncomeView.setText(String.format(getString(R.string.derect_income_detail), directIncome/100.0));
            headProxyIncomeView.setText(String.format(getString(R.string.proxy_income_detail), proxyIncome/100.0));
            headRewardIncomeView.setText(String.format(getString(R.string.rewards_income_detail), rewardsIncome/100.0));
            // Example: balance 19999 with minWithdraw 20000 disables the button and uses the
            // prom_hit colour; 20000 enables it.
            withdrawButton.setEnabled(balance >= minWithdraw);
            if (balance >= minWithdraw) {
                withdrawButton.setTextColor(AppContext.getColor(R.color.white_color));
            } else {
                withdrawButton.setTextColor(AppContext.getColor(R.color.prom_hit));
            }
        }
        RecyclerView.Adapter adapter = detailList.getAdapter();
        // Dropping the adapter forces a new PromotionListAdapter below, so a refresh rebuilds the
        // list rather than patching its tail.
        if (invalidate) {
            adapter = null;
        }
        // An empty or null list shows the placeholder; after a failed load it becomes a retry
        // target.
        if (promotionList == null || promotionList.size() == 0) {
            noDetailView.setVisibility(View.VISIBLE);
            if (loadFailed) {
                noDetailView.setText(R.string.load_error);
                noDetailView.setOnClickListener( (View v) -> onRetryClick(v) );
            } else {
                noDetailView.setText(R.string.promotion_no_detail);
            }
            detailList.setVisibility(View.GONE);
        } else {
            noDetailView.setVisibility(View.GONE);
            detailList.setVisibility(View.VISIBLE);
            if (adapter == null) {
                PromotionListAdapter promotionAdapter = new PromotionListAdapter(this, promotionList, hasMore, (View v) -> onLoadMoreClick(v) );
                detailList.setAdapter(promotionAdapter); 
            } else {    
                PromotionListAdapter promotionAdapter = (PromotionListAdapter) adapter;
                // The count is taken before setData, so index - 1 is the last position of the list
                // as it stood before this update.
                int index = adapter.getItemCount();
                if (loadFailed) {
                    promotionAdapter.setLoading(false);
                    promotionAdapter.setLoadError(true);
                } else {
                    promotionAdapter.setData(promotionList);
                    promotionAdapter.setLoading(false);
                    promotionAdapter.setLoadError(false);
                    // The adapter receives the latest hasMore from the response.
                    promotionAdapter.hasMore = hasMore;
                }
                promotionAdapter.notifyItemChanged(index - 1);
            }
            // Clearing first leaves exactly one scroll listener, however many times updateViews
            // runs.
            detailList.clearOnScrollListeners();
            detailList.addOnScrollListener(new RecyclerView.OnScrollListener() {    
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastItem = layoutManager.findLastVisibleItemPosition(); 
                    int totalCount = layoutManager.getItemCount();
                    // Loads when the last visible item is within one of the end: totalCount 20 and
                    // lastItem 19 give 1 < 2. Skipped while a request runs, after a failure, or
                    // when the server reported no more.
                    if (totalCount - lastItem < 2 && !loading && hasMore && !loadFailed) { //to load
                        // Only scrolling toward the end triggers a load.
                        if (dy > 0) { //up scroll
                            if (totalCount > 1) {
                                PromotionListAdapter promotionAdapter = (PromotionListAdapter) recyclerView.getAdapter();
                                // The adapter is marked loading before the request, and
                                // updateViews clears that mark when the result arrives.
                                promotionAdapter.setLoading(true);
                                requestPromotionData(false, startTime, pageCursor);
                            }
                        }
                    }
                }
            });
        }
    }
}
