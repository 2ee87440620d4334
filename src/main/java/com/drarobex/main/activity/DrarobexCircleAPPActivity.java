/*
 * Hosts one CircleAPPFragment in circle_app_container, added under its tag; the EXTRA constants
 * are the intent keys for the tab and the class id.
 */
package com.drarobex.main.activity;

import android.os.Bundle;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.fragment.CircleAPPFragment;

import unnamed.StringDecoder;

/** The circle's apps, on the tab (0 hot, 1 classes) and class (its id) the intent names. */
public class DrarobexCircleAPPActivity extends BaseActivity {

    public static final String EXTRA_TAB = StringDecoder.decode("", "");
    public static final String EXTRA_CLASS_ID = StringDecoder.decode("", "");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_app);
        // Only on a first create: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.circle_app_container, new CircleAPPFragment(), CircleAPPFragment.tag).commit();
        }
    }
}
