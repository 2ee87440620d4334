/*
 * Drives the mode-and-region chooser under Robolectric and checks what each choice stores in
 * NodeManager, the activity result it sets, and whether the screen closes. setUp clears shared
 * state and registers one region before building the activity, so the region group is filled from
 * that map with an auto row first and the region second. A mode choice keeps the screen open. A
 * region choice closes it. Choosing the values already in effect leaves the result canceled.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.feilun.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.NodeManager;
import unnamed.RegionInfo;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexChangeModelActivityTest {

    private DrarobexChangeModelActivity activity;
    private ViewGroup regions;

    @Before
    public void setUp() throws Exception {
        // Runs first so the region put and the activity build below start from cleared shared
        // state rather than from whatever an earlier test left.
        TestSupport.reset();
        RegionInfo japan = new RegionInfo();
        japan.id = 3;
        japan.name = "Japan";
        // The key matches japan.id, and clicking row 1 later must store this same 3 as the region
        // id.
        NodeManager.regionMap.put(3, japan);
        // setup() runs the activity through create, start and resume, so the region rows already
        // exist when the group is looked up.
        activity = Robolectric.buildActivity(DrarobexChangeModelActivity.class).setup().get();
        regions = activity.findViewById(R.id.change_model_region_group);
    }

    /**
     * Reads the text of view id inside region row `row`, where row 0 is the auto entry and row 1
     * the region added in setUp; a view that is not a TextView fails the cast.
     */
    private String text(int row, int id) {
        return ((TextView) regions.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void choosingAModeSetsItAndResultOne() {
        activity.findViewById(R.id.change_model_safe).performClick();

        // The safe button stores mode 2.
        assertEquals(2, NodeManager.getInstance().getMode());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
        // The chosen mode button is redrawn in main_color.
        assertEquals(activity.getColor(R.color.main_color), ((TextView) activity.findViewById(R.id.change_model_safe)).getCurrentTextColor());
    }

    @Test
    public void choosingARegionSetsItResultOneAndCloses() {
        assertEquals(activity.getString(R.string.region_auto), text(0, R.id.change_model_region_name));
        assertEquals("Japan", text(1, R.id.change_model_region_name));
        // No ping has been measured for the region yet, so its row shows the no-ping text.
        assertEquals(activity.getString(R.string.change_model_no_ping), text(1, R.id.change_model_region_ping));

        regions.getChildAt(1).performClick();

        assertEquals(3, NodeManager.getInstance().getRegionId());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingTheCurrentModeAndRegionChangesNothing() {
        // Speed mode and the auto row are the values in effect after reset, so neither click
        // counts as a change: the result stays RESULT_CANCELED, although the region click still
        // closes the screen.
        activity.findViewById(R.id.change_model_speed).performClick();
        regions.getChildAt(0).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
