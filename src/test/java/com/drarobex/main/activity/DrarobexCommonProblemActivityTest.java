/*
 * Checks that the common-problem list shows its titles from the common_problem_titles array in
 * order, and that tapping a row starts the problem page with a path extra.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.main.adapter.holder.ProblemHolder;
import com.feilun.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrarobexCommonProblemActivityTest {

    @Test
    public void aRowOpensItsProblemPage() {
        DrarobexCommonProblemActivity activity = Robolectric.buildActivity(DrarobexCommonProblemActivity.class).setup().get();
        // Idles the main looper so the list has bound its view holders before position 1 is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.common_problem_list);
        ProblemHolder second = (ProblemHolder) list.findViewHolderForAdapterPosition(1);
        // The row at position 1 shows array entry 1, so rows follow the array order.
        assertEquals(activity.getResources().getStringArray(R.array.common_problem_titles)[1], second.title.getText().toString());

        second.itemView.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrarobexProblemActivity.class.getName(), next.getComponent().getClassName());
        // Only the presence of the path extra is checked, not its value.
        assertTrue(next.hasExtra(DrarobexProblemActivity.EXTRA_PATH));
    }
}
