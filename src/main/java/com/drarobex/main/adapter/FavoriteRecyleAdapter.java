/*
 * Shows each favourite as a row with its title, opening its page on tap or, in edit mode, showing
 * a delete button instead. The adapter reads the list it was given on every bind, while a delete
 * goes through FavoriteStore and then rebinds every row. The holder of the adapter switches
 * editMode from outside.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;
import com.drarobex.main.adapter.holder.FavoriteViewHolder;

import java.util.List;

import unnamed.ApkUtils;
import unnamed.FavoriteStore;

/**
 * The favourite pages strip: a tap opens the page; in edit mode each shows a delete button,
 * which removes it from the store.
 */
public class FavoriteRecyleAdapter extends RecyclerView.Adapter<FavoriteViewHolder> {

    private final Activity activity;
    private final List<FavoriteStore.Favorite> favorites;
    private boolean editMode;

    public FavoriteRecyleAdapter(Activity activity, List<FavoriteStore.Favorite> favorites) {
        this.activity = activity;
        this.favorites = favorites;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        // Only stores the flag; rows already on screen keep their buttons until the caller
        // triggers a rebind.
        this.editMode = editMode;
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FavoriteViewHolder(LayoutInflater.from(activity).inflate(R.layout.favorite_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
        FavoriteStore.Favorite favorite = favorites.get(position);
        holder.text.setText(favorite.title);
        holder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.deleteButton.setOnClickListener(v -> {
            // Removes by the position captured at bind time; notifyDataSetChanged rebinds every
            // row, so each row's captured position matches the list again after the delete.
            FavoriteStore.getInstance().remove(position);
            notifyDataSetChanged();
        });
        holder.itemView.setOnClickListener(v -> {
            // Taps do nothing in edit mode, and isDoubleClick filters out a quick repeat tap so
            // the page opens only once.
            if (!editMode && !ApkUtils.isDoubleClick()) {
                ApkUtils.routeLinkWithoutTitleBar(activity, favorite.url);
            }
        });
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }
}
