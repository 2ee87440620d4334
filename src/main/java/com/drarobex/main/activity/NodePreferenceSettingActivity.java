/*
 * Lets the user choose one of three node-choice modes and shows which one is active. A click
 * stores a code in NodeManager: fastest_node 0, last_line 1, last_region 2. updateLineSelection
 * then reads the code back to show the matching check mark and hint text, so the screen shows the
 * stored value rather than the click.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.NodeManager;

public class NodePreferenceSettingActivity extends BaseActivity {

    public TextView lineHitText;
    /**
     * A click on any other view id stores nothing but still refreshes the display.
     */
    private void onNodeOptionClicked(View v){
        switch ((v.getId())){
            case R.id.fastest_node:
                NodeManager.getInstance().setNetworkType(0);
                break;
            case R.id.last_line:
                NodeManager.getInstance().setNetworkType(1);
                break;
            case R.id.last_region:
                NodeManager.getInstance().setNetworkType(2);
                break;
        }
        updateLineSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node_preference_setting);

        lineHitText = findViewById(R.id.line_hit);
        View.OnClickListener listener = (v)->{
           onNodeOptionClicked(v);
        };

        findViewById(R.id.fastest_node).setOnClickListener(listener);
        findViewById(R.id.last_line).setOnClickListener(listener);
        findViewById(R.id.last_region).setOnClickListener(listener);

        updateLineSelection();
    }

    /**
     * Shows exactly one of three selected markers. Codes 1 and 2 select the second and third
     * marker. Any other value, including 0, falls through to the first marker and the best-line
     * hint.
     */
    public final void updateLineSelection() {
        if (NodeManager.getInstance().getNetworkType() == 1) {
            findViewById(R.id.line_selected_2).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_1).setVisibility(View.GONE);
            findViewById(R.id.line_selected_3).setVisibility(View.GONE);
            lineHitText.setText(R.string.last_connect_line_hit);
        } else if (NodeManager.getInstance().getNetworkType() == 2) {
            findViewById(R.id.line_selected_3).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_1).setVisibility(View.GONE);
            findViewById(R.id.line_selected_2).setVisibility(View.GONE);
            lineHitText.setText(R.string.last_connect_region_hit);
        } else {
            findViewById(R.id.line_selected_1).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_2).setVisibility(View.GONE);
            findViewById(R.id.line_selected_3).setVisibility(View.GONE);
            lineHitText.setText(R.string.best_line_hit);
        }
    }





}
