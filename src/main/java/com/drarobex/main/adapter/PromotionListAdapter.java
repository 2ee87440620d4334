/*
 * Shows a paged list as its rows plus one footer row at the end that reports the paging state. The
 * caller owns paging: it sets hasMore, loading and loadError and swaps the list with setData, none
 * of which rebinds by itself. The footer shows an error after a failed page, and a tap on it marks
 * the list as loading and hands the tap to the caller's listener. Subclasses swap in their own row
 * layout and binding through onCreateItemHolder and onBindItem.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.main.adapter.holder.PromotionItemFooterHolder;
import com.drarobex.main.adapter.holder.PromotionItemHolder;
import com.feilun.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.PromotionItem;

/**
 * A paged list: its rows, then a footer that tells the paging state: loading while more pages
 * remain (the list loads them as it scrolls to the end), an error after a failed page, whose
 * tap loads the page again through the listener, and the end otherwise.
 */
public class PromotionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    /**
     * Whether more pages remain; the footer shows the loading text while this is true.
     */
    public boolean hasMore;
    protected final Context context;
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private ArrayList list;
    private final View.OnClickListener loadMoreListener;
    private boolean loading;
    private boolean loadError;

    public PromotionListAdapter(Context context, ArrayList list, boolean hasMore, View.OnClickListener loadMoreListener) {
        this.context = context;
        this.list = list;
        this.hasMore = hasMore;
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Replaces the rows without notifying; the caller must refresh the view itself.
     */
    public void setData(ArrayList list) {
        this.list = list;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setLoadError(boolean loadError) {
        this.loadError = loadError;
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so even an empty list shows a single row, the footer.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With three rows, positions 0 to 2 are items and position 3 is the footer.
        return position == list.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new PromotionItemFooterHolder(inflate(R.layout.promotion_list_footer, parent));
        }
        return onCreateItemHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PromotionItemFooterHolder) {
            bindFooter((PromotionItemFooterHolder) holder);
        } else {
            onBindItem(holder, list.get(position));
        }
    }

    protected View inflate(int layout, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    protected RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent) {
        return new PromotionItemHolder(inflate(R.layout.promotion_list_item, parent));
    }

    protected void onBindItem(RecyclerView.ViewHolder holder, Object item) {
        PromotionItemHolder row = (PromotionItemHolder) holder;
        PromotionItem promotion = (PromotionItem) item;
        row.title.setText(promotion.name);
        row.detail.setText(promotion.remark);
        // The amount is kept in hundredths; 12345 shows as "123.45".
        row.income.setText(String.format(Locale.getDefault(), "%.2f", promotion.amount / 100.0));
        row.time.setText(dateFormat.format(new Date(promotion.time)));
    }

    private void bindFooter(PromotionItemFooterHolder footer) {
        // An error shows only while no reload is running, so a retry in progress shows the loading
        // text even with loadError still set.
        boolean failed = loadError && !loading;
        // Error text first; otherwise the loading text while more pages remain or a load runs;
        // otherwise the end-of-list text.
        footer.loadingView.setText(failed ? R.string.load_error : hasMore || loading ? R.string.string_loading : R.string.no_more_data);
        // Only the error footer is tappable; in every other state any earlier listener is removed.
        footer.loadingView.setOnClickListener(!failed ? null : v -> {
            // Marks the list as loading and rebinds at once, so the footer shows the loading text
            // before the caller's listener starts the reload. loading stays true until the caller
            // resets it through setLoading.
            loading = true;
            bindFooter(footer);
            loadMoreListener.onClick(v);
        });
    }
}
