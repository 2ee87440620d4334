/*
 * Caches the title text and arrow icon of one problem list row, found once by id from the inflated
 * item view.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;

public class ProblemHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public ImageView arrow;

    public ProblemHolder(@NonNull View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.problem_title);
        arrow = itemView.findViewById(R.id.problem_right);
    }
}
