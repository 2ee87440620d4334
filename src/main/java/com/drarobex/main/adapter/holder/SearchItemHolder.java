/*
 * Caches the single name label of a search list row, found once by id in the constructor.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;

public class SearchItemHolder extends RecyclerView.ViewHolder {

    public TextView name;

    public SearchItemHolder(@NonNull View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.search_item_name);
    }
}
