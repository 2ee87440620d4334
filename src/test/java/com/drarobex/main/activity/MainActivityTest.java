/*
 * Robolectric tests of the main screen and its home tab, each starting from a fresh reset and a
 * main activity built in touch mode. They drive the screen by clicks and back presses. They read
 * the outcome from the pager position, tab icons, toasts, started activities and services, and
 * from texts that follow the stored user and node settings. One test sets static connection state
 * on AppContext and restores it afterwards, since that state outlives a single activity.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarobex.main.LchaService;
import com.drarobex.main.adapter.FavoriteRecyleAdapter;
import com.drarobex.main.fragment.MainFragment;
import com.feilun.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.NodeManager;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as on a phone's touch screen
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Helpers that defer to TestSupport; nextStarted returns the class name of the next activity
     * the main activity started.
     */
    private void click(int id) {
        TestSupport.click(activity, id);
    }

    private String nextStarted() {
        return TestSupport.nextStarted(activity);
    }

    @Test
    public void theWelcomeScreenHandsOnToTheMainScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome screen starts the main screen and finishes itself.
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theTabsSwitchPagesAndIcons() {
        // Pages are indexed home 0, loop 1, my 2; each tab click moves the pager and swaps that
        // tab's icon for its selected drawable.
        assertEquals(0, activity.viewPager.getCurrentItem());
        click(R.id.my_button_group);
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals(R.drawable.my_tab_selected_icon,
                shadowOf(((ImageView) activity.findViewById(R.id.my_button)).getDrawable()).getCreatedFromResId());
        click(R.id.loop_button_group);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(R.drawable.circle_tab_checked_icon,
                shadowOf(((ImageView) activity.findViewById(R.id.loop_button)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backFirstShowsTheExitHintThenExits() {
        click(R.id.my_button_group);
        activity.onBackPressed(); // another tab goes back to the home tab first
        assertEquals(0, activity.viewPager.getCurrentItem());
        // On the home tab the first press only shows the exit toast and leaves the activity open;
        // the next press finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.app_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFirstRunGuideWalksThroughItsThreeSteps() {
        ShadowVpnService.setPrepareResult(null); // the VPN permission was given before
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The guide is the last view added to the content frame, so the later checks look inside
        // it.
        View guide = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_1_group).getVisibility());

        // Starting step one moves to step two and starts the connection service, with no
        // permission screen because the prepare result was set to null above.
        guide.findViewById(R.id.guide_1_start_group).performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_2_group).getVisibility());
        assertEquals(LchaService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Step two moves to step three and switches the pager to the loop tab (1).
        guide.findViewById(R.id.circle_guide_group).performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_3_group).getVisibility());
        assertEquals(1, activity.viewPager.getCurrentItem());

        // Finishing the guide removes it from the view tree, so it has no parent left.
        guide.findViewById(R.id.circle_guide_go).performClick();
        assertNull(guide.getParent());
        assertEquals(0, activity.viewPager.getCurrentItem()); // not connected: back to the home tab
    }

    @Test
    public void aClosedHomeScreenStopsItsConnectionTimerAndStateReceiver() {
        // A second main activity is built so its own controller can close it; broadcasts go
        // through the app-wide LocalBroadcastManager, so sending with the setup's activity reaches
        // this screen's receiver too.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainFragment home = controller.get().mainFragment;
        AppContext.vpnService = new LchaService(); // connected, as the service sets it
        AppContext.hasConnectStart = true;
        // The finally block puts the static connection state back even when an assertion fails,
        // since AppContext outlives this test.
        try {
            LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(""));
            // While connected, the state broadcast posts the home tab's connection timer to the
            // shared handler.
            assertTrue(AppContext.getHandler().hasCallbacks(home.connectTimer));
            controller.pause().stop().destroy();
            LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(""));
            // After destroy the same broadcast leaves no timer on the handler, so the receiver and
            // timer no longer act once the screen is closed.
            assertFalse(AppContext.getHandler().hasCallbacks(home.connectTimer));
        } finally {
            AppContext.vpnService = null;
            AppContext.hasConnectStart = false;
        }
    }

    @Test
    public void theConnectButtonAsksForTheVpnPermissionThenStartsTheService() {
        // The first connect asks for the VPN permission by starting an activity for a result;
        // returning RESULT_OK for that same intent lets the screen start the connection service.
        click(R.id.main_fragment_start_button);
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(permission, android.app.Activity.RESULT_OK, null);
        assertEquals(LchaService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theHomeButtonsOpenTheirScreens() {
        // Each home button starts its own screen, checked one click at a time.
        click(R.id.main_fragment_lottery);
        assertEquals(DrarobexLotteryActivity.class.getName(), nextStarted());
        click(R.id.main_fragment_charge);
        assertEquals(DrarobexChargeActivity.class.getName(), nextStarted());
        click(R.id.main_fragment_invite);
        assertEquals(DrarobexInviteFriendActivity.class.getName(), nextStarted());
    }

    @Test
    public void aChangedNodeRefreshesTheNodeText() {
        click(R.id.main_fragment_node);
        Intent changeModel = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrarobexChangeModelActivity.class.getName(), changeModel.getComponent().getClassName());

        // The mode is changed before the result comes back, as the node screen would leave it.
        // With result code 1 the hint then starts with the safe-mode text for mode 2.
        NodeManager.getInstance().setMode(2);
        shadowOf(activity).receiveResult(changeModel, 1, null);
        TextView hint = activity.findViewById(R.id.main_fragment_node_hit);
        assertTrue(hint.getText().toString().startsWith(activity.getString(R.string.change_model_activity_safe_model)));
    }

    @Test
    public void aUserWithoutVipSeesNoVipBadgeOrTime() {
        // After reset the user has no VIP, so both VIP texts are empty and the charge button shows
        // the get text.
        assertEquals("", ((TextView) activity.findViewById(R.id.main_fragment_vip_type)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.main_fragment_vip_time_left)).getText().toString());
        assertEquals(activity.getString(R.string.app_get),
                ((TextView) activity.findViewById(R.id.main_fragment_charge_text)).getText().toString());
    }

    @Test
    public void theVipTimeLeftReadsInDaysAndMinutes() throws Exception {
        // The end lies 2 days, 5 minutes and 30 seconds ahead: (2 × 1440 + 5) × 60,000 + 30,000 =
        // 173,130,000 ms. The shown text drops the 30 seconds and reads 2 days 5 min.
        long end = System.currentTimeMillis() + (2 * 24 * 60 + 5) * 60 * 1000L + 30 * 1000L;
        ApiClient.getInstance().saveUser(new JSONObject().put("", end)); // the VIP end time under the hidden key
        // The screen picks up the saved user through the main looper, so it is idled before the
        // texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VIP left: 2 days 5 min",
                ((TextView) activity.findViewById(R.id.main_fragment_vip_time_left)).getText().toString());
        assertEquals(activity.getString(R.string.main_is_vip),
                ((TextView) activity.findViewById(R.id.main_fragment_vip_type)).getText().toString());
    }

    @Test
    public void theEditButtonTogglesTheFavouritesEditMode() {
        // The adapter is read from the list view, so the test checks the same instance the edit
        // button changes.
        FavoriteRecyleAdapter adapter = (FavoriteRecyleAdapter)
                ((RecyclerView) activity.findViewById(R.id.main_favorites_list)).getAdapter();
        // The first click turns edit mode on and shows the save text; the second click turns it
        // off.
        click(R.id.main_fragment_edit_group);
        assertTrue(adapter.isEditMode());
        assertEquals(activity.getString(R.string.app_save),
                ((TextView) activity.findViewById(R.id.main_fragment_edit_text)).getText().toString());
        click(R.id.main_fragment_edit_group);
        assertFalse(adapter.isEditMode());
    }
}
