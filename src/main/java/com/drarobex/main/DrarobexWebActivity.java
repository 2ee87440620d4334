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

    public static final String EXTRA_KEY_FLAG = StringDecoder.decode("", "");
    public FirebaseAnalytics firebaseAnalytics;
    public ViewGroup container;
    public String url;
    public boolean flag = false;

    @Override
    public boolean handleMessage(Message message) {
        try {
            if (getFragmentNavigator() != null && getFragmentNavigator().getTopFragment() != null) {
                return getFragmentNavigator().getTopFragment().handleMessage(message);
            }
            return false;
        } catch (Throwable e2) {
            Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""), e2);
        }
        return false;
    }

    public void setupContentContainer() {
        this.container = new FrameLayout(this);
        this.container.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        setContentView(this.container);
    }

    @Override
    public void onActivityResult(int i2, int i3, Intent intent) {
        super.onActivityResult(i2, i3, intent);
        if (i2 == 102 && i3 == -1) {
            startService(new Intent(this, LchaService.class).setAction(StringDecoder.decode("", "")));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.flag = extras.getBoolean(EXTRA_KEY_FLAG, false);
            if (StringDecoder.decode("", "").equals(StringDecoder.decode("", ""))) {
                this.flag = true;
            }
            this.url = extras.getString(StringDecoder.decode("", ""));
        }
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
