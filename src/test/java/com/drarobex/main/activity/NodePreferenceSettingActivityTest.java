/*
 * One Robolectric test of the node preference screen. Clicking each of its three options must
 * store the matching network type in NodeManager, show only that option's check mark and show its
 * hint text.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.feilun.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.NodeManager;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class NodePreferenceSettingActivityTest {

    @Test
    public void eachOptionSetsTheNetworkType() throws Exception {
        TestSupport.reset();
        NodePreferenceSettingActivity activity = Robolectric.buildActivity(NodePreferenceSettingActivity.class).setup().get();
        // The four arrays are parallel, so entry i of each belongs to option i; for example the
        // second option stores type 2, shows line_selected_3 and shows the region hint.
        int[] options = {R.id.last_line, R.id.last_region, R.id.fastest_node};
        int[] types = {1, 2, 0};
        int[] marks = {R.id.line_selected_2, R.id.line_selected_3, R.id.line_selected_1};
        int[] hints = {R.string.last_connect_line_hit, R.string.last_connect_region_hit, R.string.best_line_hit};
        for (int i = 0; i < options.length; i++) {
            activity.findViewById(options[i]).performClick();
            assertEquals(types[i], NodeManager.getInstance().getNetworkType());
            // Every mark is checked on each pass, so a mark left visible from the previous choice
            // fails the test.
            for (int mark : marks) {
                assertEquals(mark == marks[i] ? View.VISIBLE : View.GONE, activity.findViewById(mark).getVisibility());
            }
            assertEquals(activity.getString(hints[i]), ((TextView) activity.findViewById(R.id.line_hit)).getText().toString());
        }
    }
}
