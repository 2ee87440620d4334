/*
 * Caches the icon, title, detail, income and time views of one promotion row. An adapter binds
 * each recycled row by setting these fields instead of searching the view tree again.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;

public class PromotionItemHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView title;
    public TextView detail;
    public TextView income;
    public TextView time;

    public PromotionItemHolder(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.promotion_item_icon);
        title = itemView.findViewById(R.id.promotion_item_title);
        detail = itemView.findViewById(R.id.promotion_item_detail);
        income = itemView.findViewById(R.id.promotion_item_income);
        time = itemView.findViewById(R.id.promotion_item_time);
    }
}
