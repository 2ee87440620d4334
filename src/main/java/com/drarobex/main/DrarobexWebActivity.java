/*
 * Shows one web page full screen inside a fragment stack. onCreate reads the page address and a
 * title-bar flag from the launching intent, builds a plain FrameLayout as the content view and
 * loads a WebFragment for that address into it. Messages sent to the activity are passed on to
 * whichever fragment is on top of the navigator.
 */
package com.drarobex.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.main.fragment.WebFragment;

import unnamed.StatusBarHelper;
import unnamed.Logger;
import unnamed.StringDecoder;

public class DrarobexWebActivity extends BaseActivity {

    public static final String EXTRA_SHOW_TITLE_BAR = StringDecoder.decode("", "");
    public FirebaseAnalytics firebaseAnalytics;
    public ViewGroup container;
    public String url;
    public boolean showTitleBar = false;

    @Override
    public boolean handleMessage(Message message) {
        try {
            // Delegates to the top fragment; with no navigator or no fragment, or if the fragment
            // throws, the message counts as unhandled and false is returned.
            if (getFragmentNavigator() != null && getFragmentNavigator().getTopFragment() != null) {
                return getFragmentNavigator().getTopFragment().handleMessage(message);
            }
            return false;
        } catch (Throwable e) {
            Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""), e);
        }
        return false;
    }

    public void setupContentContainer() {
        this.container = new FrameLayout(this);
        this.container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(this.container);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 102 starts LchaService, with an action taken
        // from a decoded string.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            startService(new Intent(this, LchaService.class).setAction(StringDecoder.decode("", "")));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.showTitleBar = extras.getBoolean(EXTRA_SHOW_TITLE_BAR, false);
            // When the two decoded values match, the title bar is forced on whatever the extra
            // said.
            if (StringDecoder.decode("", "").equals(StringDecoder.decode("", ""))) {
                this.showTitleBar = true;
            }
            this.url = extras.getString(StringDecoder.decode("", ""));
        }
        // The container must exist before the root fragment is loaded into it; if the intent had
        // no extras, url stays null and the fragment gets null.
        setupContentContainer();
        getFragmentNavigator().loadRootFragment(new WebFragment(this.url), this.container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        StatusBarHelper.apply(this, true);
    }
}
