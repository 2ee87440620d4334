/*
 * Tests the circle-apps screen on both of its tabs, with a cached JSON list seeded in preferences
 * before each test. The hot tab shows the cached entries as rows ranked from 1. The class tab
 * shows the class list, marks the class picked by the extra, and asks a local TestSupport.Server
 * for that class's apps. It asks again, with the new id, when another class is clicked. open()
 * always drains the main looper so that posted work has run before views are read.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.main.adapter.holder.AppClassHolder;
import com.drarobex.main.adapter.holder.CircleAppHotViewHolder;
import com.feilun.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.PreferenceStore;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexCircleAPPActivityTest {

    /**
     * Only the class-tab test creates a server; tearDown checks for null so the hot-tab test needs
     * none.
     */
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The circle tab's cache; its keys are hidden, so the hot and class lists are this one array.
        PreferenceStore.getInstance().putString("", "{\"\":[{\"\":\"x://5\"},{\"\":\"x://1\"},{\"\":\"x://6\"}]}");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds the activity with the tab extra. It then idles the main looper so list updates posted
     * during start-up have bound their view holders before the assertions read them.
     */
    private DrarobexCircleAPPActivity open(int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexCircleAPPActivity.class)
                .putExtra(DrarobexCircleAPPActivity.EXTRA_TAB, tab);
        DrarobexCircleAPPActivity activity = Robolectric.buildActivity(DrarobexCircleAPPActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensOnTheHotTabWithRankedRows() {
        DrarobexCircleAPPActivity activity = open(0);

        RecyclerView list = activity.findViewById(R.id.circle_app_list);
        assertEquals(View.GONE, activity.findViewById(R.id.circle_app_class_list).getVisibility());
        // The cached array has three entries, giving three hot rows.
        assertEquals(3, list.getAdapter().getItemCount());
        CircleAppHotViewHolder second = (CircleAppHotViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("2", second.itemNum.getText().toString());
        assertEquals("x://1", second.name.getText().toString());
    }

    @Test
    public void opensOnTheClassTabAndAsksForTheClassApps() throws Exception {
        // The server is started before open() because the class tab sends its request during
        // start-up.
        server = new TestSupport.Server("{\"\":1}");
        // The tab and class-id extras share the hidden key: tab 1 is also class 1, the second class.
        DrarobexCircleAPPActivity activity = open(1);

        RecyclerView classes = activity.findViewById(R.id.circle_app_class_list);
        assertEquals(View.VISIBLE, classes.getVisibility());
        assertEquals(3, classes.getAdapter().getItemCount());
        // Class position 1 is selected, matching the tab value 1 that is also read as the class
        // index.
        assertTrue(((AppClassHolder) classes.findViewHolderForAdapterPosition(1)).selected);
        // The cache under the shared hidden key reads as a user too, so its token rides around the class id.
        assertTrue(server.nextRequest().contains("&=1&="));
        // The answer stops in handleJsonResponse (hidden fields): a failure toast, no app rows.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.login_activity_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.circle_app_list)).getAdapter().getItemCount());

        classes.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(server.nextRequest().contains("&=6&="));
        // Idles so the reselection redraw runs before the third row's text colour is read.
        shadowOf(Looper.getMainLooper()).idle();
        AppClassHolder third = (AppClassHolder) classes.findViewHolderForAdapterPosition(2);
        assertEquals(activity.getColor(R.color.main_color), ((TextView) third.circleAppClassName).getCurrentTextColor());
    }
}
