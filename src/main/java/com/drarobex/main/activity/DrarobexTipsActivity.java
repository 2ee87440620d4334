/*
 * Shows a static tips page whose title and body are string resource ids passed in the starting
 * intent under EXTRA_TITLE and EXTRA_CONTENT.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.StringDecoder;

public class DrarobexTipsActivity extends BaseActivity {

    public static final String EXTRA_TITLE = StringDecoder.decode("", "");
    public static final String EXTRA_CONTENT = StringDecoder.decode("", "");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);

        // Both extras default to 0 when absent, and TextView.setText(int) cannot resolve resource
        // id 0, so callers must supply both ids.
        int title = getIntent().getIntExtra(EXTRA_TITLE, 0);
        int content = getIntent().getIntExtra(EXTRA_CONTENT, 0);
        ((LoopTitleBar) findViewById(R.id.tips_activity_title)).setTitle(title);
        ((TextView) findViewById(R.id.tips_activity_content)).setText(content);
    }
}
