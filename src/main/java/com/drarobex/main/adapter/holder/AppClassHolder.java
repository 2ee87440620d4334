/*
 * Caches the name label and background image of one app-category row so an adapter can bind it
 * without repeated lookups. The selected flag and sortIndex start as false and 0 until something
 * assigns them.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;

public class AppClassHolder extends RecyclerView.ViewHolder {

    public TextView circleAppClassName;
    public ImageView circleAppClassBackground;
    public boolean selected;
    public int sortIndex;

    public AppClassHolder(@NonNull View itemView) {
        super(itemView);
        circleAppClassName = itemView.findViewById(R.id.circle_app_class_name);
        circleAppClassBackground = itemView.findViewById(R.id.circle_app_class_background);
    }
}
