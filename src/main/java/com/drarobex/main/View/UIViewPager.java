/*
 * Adds nothing to ViewPager; its constructor takes layout attributes so it can be inflated from
 * XML.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The home screen's pager of the three tabs. */
public class UIViewPager extends ViewPager {

    public UIViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
