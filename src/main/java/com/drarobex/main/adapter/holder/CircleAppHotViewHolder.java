/*
 * Holds the rank number, image, name and hit labels of one hot-app row, each found once by id.
 * Each findViewById returns null if the inflated item layout lacks that id, so the layout must
 * contain all four.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;

public class CircleAppHotViewHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public TextView name;
    public TextView hit;
    public TextView itemNum;


    public CircleAppHotViewHolder(@NonNull View itemView) {
        super(itemView);
        itemNum = itemView.findViewById(R.id.circle_hot_item_num);
        image = itemView.findViewById(R.id.circle_hot_img);
        name = itemView.findViewById(R.id.circle_hot_name);
        hit = itemView.findViewById(R.id.circle_hot_hit);
    }

}
