/*
 * Tests the icon disguise screen. Picking an item stores its id in preferences and puts the check
 * drawable on that item. It also changes which launcher alias components PackageManager reports as
 * enabled. The restore button is clickable only while a disguise other than 0 is stored, and
 * pressing it writes 0 back. Each test seeds the stored id before building the activity, because
 * the screen reads it when created.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.feilun.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.PreferenceStore;
import unnamed.StringDecoder;

@RunWith(RobolectricTestRunner.class)
public class DrarobexIconMaskActivityTest {

    @Test
    public void chooseAnIconThenRestoreIt() {
        // A stored 0 means no disguise, so the recovery button starts unclickable.
        PreferenceStore.getInstance().putInt(StringDecoder.decode("", ""), 0);
        DrarobexIconMaskActivity activity = Robolectric.buildActivity(DrarobexIconMaskActivity.class).setup().get();
        PackageManager pm = activity.getPackageManager();
        // The aliases' class names are hidden values: every item and the main icon name one component.
        ComponentName hidden = new ComponentName(activity, StringDecoder.decode("", ""));
        ViewGroup rows = activity.contentLayout;
        // The items are laid out in three rows.
        assertEquals(3, rows.getChildCount());
        assertTrue(!activity.recoveryButton.isClickable());

        // The first item of the second row is the one with id 3.
        ViewGroup email = (ViewGroup) ((ViewGroup) rows.getChildAt(1)).getChildAt(0);
        email.performClick();
        // The default of 0 keeps a missing key from passing as 3.
        assertEquals(3, PreferenceStore.getInstance().getInt(StringDecoder.decode("", ""), 0));
        ImageView check = email.findViewById(R.id.icon_mask_grid_item_check);
        assertEquals(R.drawable.node_background, shadowOf(check.getDrawable()).getCreatedFromResId());
        // Enabled as the chosen alias, then disabled as the previous one.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(hidden));

        // A fresh activity reads the stored 3 while being created, selects item 3 and makes
        // recovery clickable.
        DrarobexIconMaskActivity reopened = Robolectric.buildActivity(DrarobexIconMaskActivity.class).setup().get();
        assertTrue(reopened.recoveryButton.isClickable());
        assertEquals(3, reopened.selectedItem.id);
        reopened.recoveryButton.performClick();
        // The default of -1 tells a stored 0 apart from an absent key.
        assertEquals(0, PreferenceStore.getInstance().getInt(StringDecoder.decode("", ""), -1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(hidden));
        // The manifest's launcher alias keeps the app's launcher icon.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm.getComponentEnabledSetting(new ComponentName(activity, "com.drarobex.main.activity.IconDefault")));
    }

    @Test
    public void aDisguiseChosenOnThisScreenCanBeRestored() {
        PreferenceStore.getInstance().putInt(StringDecoder.decode("", ""), 0);
        DrarobexIconMaskActivity activity = Robolectric.buildActivity(DrarobexIconMaskActivity.class).setup().get();
        // Item views carry their item ids as view ids, so id 3 finds the same item the first test
        // reached by position.
        activity.contentLayout.findViewById(3).performClick();
        // Recovery becomes clickable right after a choice on the same screen, with no reopen
        // needed.
        assertTrue(activity.recoveryButton.isClickable());
        activity.recoveryButton.performClick();
        assertEquals(0, PreferenceStore.getInstance().getInt(StringDecoder.decode("", ""), -1));
    }

    @Test
    public void afterARestoreTheSameDisguiseCanBeChosenAgain() {
        // Starts with disguise 3 already stored, so restore is available at once.
        PreferenceStore.getInstance().putInt(StringDecoder.decode("", ""), 3);
        DrarobexIconMaskActivity activity = Robolectric.buildActivity(DrarobexIconMaskActivity.class).setup().get();
        activity.recoveryButton.performClick();
        View email = activity.contentLayout.findViewById(3);
        email.performClick();
        assertEquals(3, PreferenceStore.getInstance().getInt(StringDecoder.decode("", ""), 0));
        ImageView check = email.findViewById(R.id.icon_mask_grid_item_check);
        assertEquals(R.drawable.node_background, shadowOf(check.getDrawable()).getCreatedFromResId());
        // Once 3 is chosen again, item 0 loses its check; only the chosen item carries the
        // drawable.
        assertNull(((ImageView) activity.contentLayout.findViewById(0).findViewById(R.id.icon_mask_grid_item_check)).getDrawable());
    }
}
