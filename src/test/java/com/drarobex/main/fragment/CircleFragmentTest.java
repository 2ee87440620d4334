/*
 * Robolectric tests that drive CircleFragment inside a bare FragmentActivity. They check that a
 * cached answer fills the carousel and both grids, that a resume starts a load, and that a failed
 * answer leaves the cache alone and lets the next resume ask again. They also check that a
 * successful callback stores and shows its data, and that taps start DrarobexCircleAPPActivity
 * with the right extras. The static CircleFragment.initialized flag is shared by every fragment
 * instance, and the tests set and clear it to decide whether opening or resuming starts a load.
 */
package com.drarobex.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.drarobex.main.View.TopView;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;
import com.feilun.main.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ApiClient;
import unnamed.ApkUtils;
import unnamed.PreferenceStore;
import unnamed.StringDecoder;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CircleFragmentTest {

    // Every key is hidden (the empty string), so the carousel, class and hot arrays are one array.
    private static final String CACHE = "{\"\":[{\"\":\"x://3\"},{\"\":\"x://4\"}]}";

    /**
     * Set by open() and read by the tap tests to see which activity was started.
     */
    private FragmentActivity activity;
    private CircleFragment fragment;
    /**
     * Stays null unless a test needs a network answer, which is why tearDown checks it before
     * stopping.
     */
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        // Runs before each test because these tests write static flags and singleton stores that
        // the next test would otherwise see.
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * commitNow attaches the fragment at once, so getView() is non-null on return. Idling the main
     * looper then runs whatever the fragment posted while it was created and resumed.
     */
    private ViewGroup open() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new CircleFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewGroup) fragment.getView();
    }

    /**
     * Takes the group's first child as the row and index as the cell within that row, then reads
     * that cell's name label.
     */
    private static String cellName(ViewGroup group, int index) {
        ViewGroup row = (ViewGroup) group.getChildAt(0);
        return ((TextView) row.getChildAt(index).findViewById(R.id.circle_fragment_grid_item_name)).getText().toString();
    }

    @Test
    public void showsTheCachedDataAndAsksAgainAfterAFailedLoad() throws Exception {
        // The user is kept under the same hidden key: keep it first, the cache after it.
        ApiClient.getInstance().saveUser(new JSONObject().put("", "token"));
        PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), CACHE);
        server = new TestSupport.Server("{\"\":1}");
        // A load already runs as the tab opens; the resume after it loads, so no answer can race the open.
        CircleFragment.initialized = true;

        ViewGroup view = open();

        // All three arrays are the same two entries, so the class grid's second cell shows the
        // second link and the hot grid's first cell shows the first.
        assertEquals("x://4", cellName(view.findViewById(R.id.circle_class_group), 1));
        assertEquals("x://3", cellName(view.findViewById(R.id.circle_hot_group), 0));
        assertEquals(2, ((TopView) view.findViewById(R.id.circle_view_pager)).getAdapter().getCount());
        // With initialized set before opening, the open sends nothing.
        assertEquals(null, server.requests.poll());
        // Clearing the flag is what lets this onResume start a load.
        CircleFragment.initialized = false;
        fragment.onResume();
        // The load posts to the circle address with the cached version (the whole cache, as every key is one).
        String request = server.nextRequest();
        assertNotNull(request);
        assertTrue(request.startsWith("/ ="));
        // The answer stops in handleJsonResponse (hidden fields): the cache stays as it was, the next resume asks again.
        TestSupport.idleUntil(() -> !CircleFragment.initialized);
        assertEquals(CACHE, PreferenceStore.getInstance().getString("", null));
        // One resume gives exactly one request, with no retry of its own.
        assertEquals(null, server.requests.poll());
        fragment.onResume();
        assertNotNull(server.nextRequest());
    }

    @Test
    public void aLoadedAnswerIsKeptAndShown() throws Exception {
        ViewGroup view = open();
        // The answer wraps its data in an inner object, and only that inner object is what should
        // reach the store.
        JSONObject answer = new JSONObject().put("", new JSONObject().put("", new org.json.JSONArray().put(new JSONObject().put("", "x://7"))));

        // Calls the callback directly, so the network plays no part in this test.
        new CircleDataCallback(fragment).onSuccess(answer);

        // The stored cache is the inner object's JSON text, not the whole answer.
        assertEquals(answer.getJSONObject("").toString(), PreferenceStore.getInstance().getString("", null));
        assertEquals("x://7", cellName(view.findViewById(R.id.circle_hot_group), 0));
    }

    @Test
    public void opensEmptyWithoutCacheOrUser() {
        ViewGroup view = open();

        assertEquals(0, ((ViewGroup) view.findViewById(R.id.circle_class_group)).getChildCount());
        assertEquals(0, ((ViewGroup) view.findViewById(R.id.circle_hot_group)).getChildCount());
        // With neither cache nor user, no load is marked as running.
        assertFalse(CircleFragment.initialized);
    }

    @Test
    public void carouselAndGridTapsFollowTheLink() {
        PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), CACHE);
        ViewGroup view = open();

        ((TopView) view.findViewById(R.id.circle_view_pager)).getChildAt(0).performClick();
        // The link's scheme test is hidden: routeLink takes every link for a circle-app link.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrarobexCircleAPPActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("", -1));

        // Zeroing the throttle timestamp keeps the second tap, made right after the first, from
        // being held back.
        ApkUtils.lastThrottleTime = 0;
        ((ViewGroup) ((ViewGroup) view.findViewById(R.id.circle_hot_group)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("", -1));
    }

    @Test
    public void moreOpensTheCircleAppScreenOnItsTab() {
        ViewGroup view = open();

        // The "more" buttons need neither cache nor login.
        view.findViewById(R.id.circle_app_class_more).performClick();
        Intent classes = shadowOf(activity).getNextStartedActivity();
        ApkUtils.lastThrottleTime = 0;
        view.findViewById(R.id.circle_app_hot_more).performClick();
        Intent hot = shadowOf(activity).getNextStartedActivity();

        assertEquals(DrarobexCircleAPPActivity.class.getName(), classes.getComponent().getClassName());
        assertEquals(1, classes.getIntExtra(DrarobexCircleAPPActivity.EXTRA_TAB, -1));
        // The class list opens on tab 1 and the hot list on tab 0.
        assertEquals(0, hot.getIntExtra(DrarobexCircleAPPActivity.EXTRA_TAB, -1));
    }
}
