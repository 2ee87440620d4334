/*
 * Base for the app's fragments. It holds the presenter that owns the fragment and a lazy-load
 * flag, and gives default answers to the host's hooks: no key or touch event handled, not busy,
 * nothing pending, back and page switches allowed, so a subclass overrides only what it needs.
 * canExit is derived from getPendingCount for both flag values. Activities started from a fragment
 * get a push-from-left transition.
 */
package com.drarobex.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.feilun.main.R;

import unnamed.AppContext;
import unnamed.FragmentCallback;
import unnamed.StringDecoder;

/**
 * Fragment 基类
 */
public class BaseFragment extends Fragment implements Handler.Callback {

    public FragmentCallback presenter;
    /**
     * Written only through setLazyLoaded; nothing in this class reads it.
     */
    public boolean lazyLoaded = false;

    public boolean canGoBack2() {
        return true;
    }

    public boolean onKeyEventHandled(KeyEvent event) {
        return false;
    }

    public boolean onTouchEventHandled(MotionEvent event) {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isBusy() {
        return false;
    }

    public boolean hasPendingWork() {
        return false;
    }

    public int getPendingCount(boolean flag) {
        return 0;
    }

    public boolean canExit() {
        // Exit is allowed only when both counts are 0; with the base getPendingCount that always
        // holds, unless a subclass overrides it.
        return this.getPendingCount(true) == 0 && this.getPendingCount(false) == 0;
    }

    public boolean allowPageSwitch() {
        return true;
    }

    public boolean onKeyDownHandled(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUpHandled(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The removal is posted to the UI thread, so this can be called from any thread; the presenter
     * is checked here and fetched again when the runnable runs.
     */
    public void notifyPresenterDetach() {
        if (this.getPresenter() != null) {
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseFragment.this.getPresenter().removeFragment(BaseFragment.this);
                }
            });
        }

    }

    public FragmentCallback getPresenter() {
        return this.presenter;
    }

    public void setPresenter(FragmentCallback presenter) {
        this.presenter = presenter;
    }

    public void setLazyLoaded(boolean lazyLoaded) {
        this.lazyLoaded = lazyLoaded;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        if (this.getActivity() == null) {
            (new Exception(StringDecoder.decode("", ""))).printStackTrace();
        }

        // The inflater is built from the host activity's context.
        return LayoutInflater.from(this.getActivity());
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The transition is set after super so it applies to the activity just started;
        // getActivity() must not be null here.
        this.getActivity().overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        this.getActivity().overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning false leaves every message to other handlers.
        return false;
    }
}
