/*
 * Serves a pager with the fragments of a given list, one page each, with the page count equal to
 * the list's size.
 */
package com.drarobex.main.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** The pages of a pager, one fragment each, in the list's order. */
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList fragments;

    public TabFragmentPagerAdapter(FragmentManager fragmentManager, ArrayList fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The list is untyped, so an element that is not a Fragment fails with a
        // ClassCastException only when its page is asked for.
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
