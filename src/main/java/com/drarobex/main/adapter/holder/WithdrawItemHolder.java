/*
 * Caches the title, money, status and time labels of one withdraw row. The constructor looks them
 * up in a different order from their declaration, which has no effect on the result.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;

public class WithdrawItemHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView money;
    public TextView status;
    public TextView time;

    public WithdrawItemHolder(@NonNull View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.withdraw_item_title);
        status = itemView.findViewById(R.id.withdraw_item_status);
        money = itemView.findViewById(R.id.withdraw_item_money);
        time = itemView.findViewById(R.id.withdraw_item_time);
    }
}
