/*
 * Gives every activity a main-thread handler whose messages go to handleMessage, which returns
 * false here so subclasses claim only the messages they know. The fragment navigator is built
 * lazily on first request, and back presses reach it before the activity's own handling. After
 * creation, onPostCreate wires the title bar's back button unless a subclass turns the title bar
 * off.
 */
package com.drarobex.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.feilun.main.R;

/**
 * The app's activities: a handler whose messages reach {@link #handleMessage}, a fragment
 * navigator for screens stacked inside the activity, and the title bar's back button.
 */
public class BaseActivity extends FragmentActivity implements Handler.Callback {

    public boolean translucentApplied;
    /**
     * Built with this activity as its callback, so messages posted to it run handleMessage on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private FragmentNavigator navigator;

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    public FragmentNavigator getFragmentNavigator() {
        if (navigator == null) {
            navigator = new FragmentNavigator(this);
        }
        return navigator;
    }

    /** The stacked fragments, while there are any; back presses go to them first. */
    public FragmentNavigator getOverlay() {
        return navigator != null && navigator.getTopFragment() != null ? navigator : null;
    }

    public boolean showTitleBar() {
        return true;
    }

    public boolean showBackButton() {
        return true;
    }

    /** Wires the layout's back button ({@code title_bar_back}), where it has one. */
    public void initTitleBar() {
        View back = findViewById(R.id.title_bar_back);
        if (back != null) {
            back.setVisibility(showBackButton() ? View.VISIBLE : View.GONE);
            back.setOnClickListener(v -> onBackPressed());
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onCreate, so the subclass's setContentView has already put
        // title_bar_back where findViewById can find it.
        super.onPostCreate(savedInstanceState);
        if (showTitleBar()) {
            initTitleBar();
        }
    }

    @Override
    public void onBackPressed() {
        // When the navigator takes the press, the activity's default back handling is skipped.
        if (getOverlay() != null && getOverlay().handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }
}
