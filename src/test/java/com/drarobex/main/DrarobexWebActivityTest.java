/*
 * Drives DrarobexWebActivity under Robolectric along its user paths: loading the URL passed in the
 * launch intent, recreation, the address field, the title menu's favourite and node actions,
 * full-screen video, and link handling. Every test builds the activity through open(), which keeps
 * the controller for recreation, and reaches the page's CustomWebView inside the
 * NestedScrollWebView. The web view's shadow records the last loaded URL and exposes the installed
 * WebViewClient and WebChromeClient, so tests call those clients directly instead of driving a
 * real page.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.drarobex.main.View.CustomWebView;
import com.drarobex.main.View.NestedScrollWebView;
import com.drarobex.main.activity.DrarobexChangeModelActivity;
import com.drarobex.main.fragment.WebFragment;
import com.feilun.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Map;

import unnamed.AppContext;
import unnamed.FavoriteStore;

@RunWith(RobolectricTestRunner.class)
public class DrarobexWebActivityTest {

    /**
     * Tests compare loaded URLs against this string exactly, so it must match what the fragment
     * passes to loadUrl.
     */
    private static final String URL = "https://example.com/page";
    /**
     * Set by open() so a test can recreate the same activity and then read the new instance
     * through controller.get().
     */
    private ActivityController<DrarobexWebActivity> controller;

    private DrarobexWebActivity open() {
        // The URL travels under the hidden extra key, as ApkUtils.routeLink puts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexWebActivity.class).putExtra("", URL);
        controller = Robolectric.buildActivity(DrarobexWebActivity.class, intent);
        // setup() takes the activity through create, start, resume and visible, so the fragment
        // has already loaded the URL when the test's assertions run.
        return controller.setup().get();
    }

    private static CustomWebView webView(DrarobexWebActivity activity) {
        return ((NestedScrollWebView) activity.findViewById(R.id.web_fragment_web_view)).getWebView();
    }

    @Test
    public void opensTheUrlInAWebFragmentAndTheBackArrowClosesIt() {
        DrarobexWebActivity activity = open();
        assertTrue(activity.getFragmentNavigator().getTopFragment() instanceof WebFragment);
        assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
        // The page is never allowed to load http content inside an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(activity).getSettings().getMixedContentMode());

        activity.findViewById(R.id.web_title_back).performClick();
        // Idling the main looper lets work posted by the click run before the test checks whether
        // the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedScreenOpensItsUrlAgain() {
        open();
        controller.recreate(); // after a rotation the fragment manager re-creates the page's fragment
        // controller.get() now returns the recreated activity, so this checks that the new page
        // loaded the URL, not the old page.
        assertEquals(URL, shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void theAddressFieldLoadsWhatIsTyped() {
        DrarobexWebActivity activity = open();
        EditText edit = activity.findViewById(R.id.web_title_edit);
        edit.setText("https://example.org/");
        // IME_ACTION_GO is the keyboard's Go key, and the typed text is expected to load exactly
        // as entered.
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org/", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void theMenuOpensChangesNodeAndKeepsAFavourite() {
        DrarobexWebActivity activity = open();
        activity.findViewById(R.id.web_title_right).performClick();
        // The menu is a PopupWindow, so it is found through the application shadow's latest popup
        // and not in the activity's view tree.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        // The check counts one more than the starting size because FavoriteStore is a singleton
        // that may already hold entries.
        int before = FavoriteStore.getInstance().getFavorites().size();
        popup.getContentView().findViewById(R.id.web_title_add_to_favorite).performClick();
        assertEquals(before + 1, FavoriteStore.getInstance().getFavorites().size());
        assertTrue(AppContext.favoritesChanged);

        // The menu is opened again and the newest popup is used, so the test does not depend on
        // whether the first popup is still showing.
        activity.findViewById(R.id.web_title_right).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.web_title_change_node_group).performClick();
        // Robolectric only records the started intent, so the check is limited to its target class
        // name.
        assertEquals(DrarobexChangeModelActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFullScreenVideoFillsTheWindowAndLeavingRestoresThePage() {
        DrarobexWebActivity activity = open();
        CustomWebView web = webView(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View video = new View(activity);
        // A one-element array lets the lambda below record that the activity called
        // onCustomViewHidden.
        boolean[] hidden = {false};
        // This simulates the page asking for full screen with a plain view standing in for the
        // video.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        // A positive height after idling shows that the video view was attached to the window and
        // laid out.
        assertTrue(video.getHeight() > 0);
        assertEquals(View.GONE, web.getVisibility());

        // Leaving full screen must fire the page's hide callback and show the web view again.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, which is what a tapped link looks like; the null
        // headers are never read by these tests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void aTappedLinkPushesANewWebFragment() {
        DrarobexWebActivity activity = open();
        CustomWebView view = webView(activity);
        // A true result means the activity took over the navigation by pushing a fragment, rather
        // than letting the web view load the link itself.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://example.com/next")));
        assertEquals(2, countWebFragments(activity));

        // Back removes the pushed page first, then the root page closes the screen.
        activity.onBackPressed();
        // One back press removes only the pushed page, leaving the root page on screen.
        assertEquals(1, countWebFragments(activity));
    }

    @Test
    public void aLinkAnotherAppHandlesIsHandedOn() {
        DrarobexWebActivity activity = open();
        // Registering a ResolveInfo for this intent makes the package manager report an app that
        // can open market links, which is the case this test covers.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.store";
        info.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, info);

        CustomWebView web = webView(activity);
        // The return value is not checked; what matters is the started intent and the unchanged
        // fragment count.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("market://details?id=x"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("market://details?id=x", started.getDataString());
        // A link handed to another app must not push a new web page.
        assertEquals(1, countWebFragments(activity));
    }

    private static int countWebFragments(DrarobexWebActivity activity) {
        int count = 0;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments whose view is attached to a parent are counted, so a fragment the
            // manager still holds without an attached view does not count.
            if (f instanceof WebFragment && f.getView() != null && f.getView().getParent() != null) {
                count++;
            }
        }
        return count;
    }
}
