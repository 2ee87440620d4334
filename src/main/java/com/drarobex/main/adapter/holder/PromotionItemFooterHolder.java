/*
 * Holds the loading label of a promotion list footer row, found once by id in the constructor.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;

public class PromotionItemFooterHolder extends RecyclerView.ViewHolder {
    public TextView loadingView;

    public PromotionItemFooterHolder(@NonNull View itemView) {
        super(itemView);
        loadingView = itemView.findViewById(R.id.promotion_loading_view);
    }
}
