/*
 * Caches the image, text label and delete icon of one favorites row, each found once by id, so an
 * adapter can fill them without repeated lookups.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;

/**
 * @description: 收藏列表的holder
 */
public class FavoriteViewHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public TextView text;
    public ImageView deleteButton;

    public FavoriteViewHolder(@NonNull View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.favorite_app_list_img);
        text = itemView.findViewById(R.id.favorite_app_list_text);
        deleteButton = itemView.findViewById(R.id.favorite_app_list_delete);
    }
}
