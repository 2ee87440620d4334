/*
 * Keeps its own list of fragments that mirrors what it adds to the container. navigateTo hides the
 * current top and adds the new one, and removeFragment drops one and shows the new top. Each
 * transaction commits at once, so the list and the fragment manager agree. loadRootFragment must
 * run first, since it fixes the container id that every later add uses. Each pushed fragment gets
 * this navigator as its presenter.
 */
package com.drarobex.main;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.drarobex.main.fragment.BaseFragment;
import com.feilun.main.R;

import java.util.ArrayList;

import unnamed.FragmentCallback;

/**
 * A stack of fragments in one container of an activity. The top one shows; removing the last
 * one closes the activity.
 */
public class FragmentNavigator implements FragmentCallback {

    private final FragmentActivity activity;
    private final ArrayList<BaseFragment> stack = new ArrayList<>();
    /**
     * Stays View.NO_ID until loadRootFragment sets it, so that call must come before any other
     * push.
     */
    private int containerId = View.NO_ID;

    public FragmentNavigator(FragmentActivity activity) {
        this.activity = activity;
    }

    public BaseFragment getTopFragment() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public void loadRootFragment(BaseFragment fragment, ViewGroup container) {
        // A container without an id gets a generated one, because fragment transactions place
        // fragments by container id.
        if (container.getId() == View.NO_ID) {
            container.setId(View.generateViewId());
        }
        containerId = container.getId();
        navigateTo(false, fragment);
    }

    public void startFragment(BaseFragment fragment) {
        navigateTo(true, fragment);
    }

    /** Puts a fragment on top, sliding it in when animated. */
    public void navigateTo(boolean animated, BaseFragment fragment) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
        }
        BaseFragment top = getTopFragment();
        if (top != null) {
            transaction.hide(top);
        }
        fragment.setPresenter(this);
        stack.add(fragment);
        // commitNowAllowingStateLoss runs synchronously and even after state is saved, so the
        // stack and the shown fragments match when this returns.
        transaction.add(containerId, fragment).commitNowAllowingStateLoss();
    }

    @Override
    public void removeFragment(BaseFragment fragment) {
        // A fragment not on the stack, including a second removal of the same one, changes
        // nothing.
        if (!stack.remove(fragment)) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction().remove(fragment);
        BaseFragment top = getTopFragment();
        if (top != null) {
            transaction.show(top);
        }
        transaction.commitNowAllowingStateLoss();
        if (top == null) {
            activity.finish();
        }
    }

    /** Lets the top fragment take a back press (a web page goes back), else removes it. */
    public boolean handleBackPress() {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return false;
        }
        // hasPendingWork lets the fragment consume the press itself; either way the press counts
        // as handled while any fragment is on top.
        if (!top.hasPendingWork()) {
            removeFragment(top);
        }
        return true;
    }
}
