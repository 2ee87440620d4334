/*
 * One Robolectric test of the favourites adapter, built directly on two stored entries and bound
 * into a single holder by hand. It checks that the delete button appears only in edit mode and
 * that tapping a row in edit mode opens nothing. It also checks that delete removes the entry from
 * both the adapter and the store.
 */
package com.drarobex.main.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.drarobex.main.adapter.holder.FavoriteViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import unnamed.FavoriteStore;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FavoriteRecyleAdapterTest {

    @Test
    public void editModeShowsDeleteWhichRemovesTheFavourite() throws Exception {
        TestSupport.reset();
        FavoriteStore.getInstance().add("First", "x://1");
        FavoriteStore.getInstance().add("Second", "x://2");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FavoriteRecyleAdapter adapter = new FavoriteRecyleAdapter(activity, FavoriteStore.getInstance().getFavorites());
        // The holder is created and bound without a RecyclerView, so each mode change needs an
        // explicit rebind to show up.
        FavoriteViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);

        adapter.onBindViewHolder(holder, 0);
        assertEquals("First", holder.text.getText().toString());
        assertEquals(View.GONE, holder.deleteButton.getVisibility());

        adapter.setEditMode(true);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.deleteButton.getVisibility());
        // In edit mode a row tap starts no activity.
        holder.itemView.performClick();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        holder.deleteButton.performClick();
        assertEquals(1, adapter.getItemCount());
        // The store keeps the removal.
        TestSupport.reset();
        // Only Second is left, so the removed entry is the one bound at position 0.
        assertEquals("Second", FavoriteStore.getInstance().getFavorites().get(0).title);
        assertEquals(1, FavoriteStore.getInstance().getFavorites().size());
    }
}
