/*
 * Wires the mode buttons from MODE_VIEWS, whose index plus one is the mode number, and a region
 * list that refresh rebuilds from NodeManager on create, after a mode change and on handler
 * message 1001. A row for region 0 always comes first, then one per other region id with its ping.
 * Both kinds of click compare with NodeManager's current value and write it and set the result
 * only on a change, so the caller sees RESULT_FIRST_USER only after a real change.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.AppContext;
import unnamed.NodeManager;

/**
 * Chooses the proxy mode (1 speed, 2 safe, 3 app) and the region (0 automatic, or one of the node
 * list's regions, with its ping). A change sets the result {@link #RESULT_FIRST_USER}; choosing a
 * region also closes the screen.
 */
public class DrarobexChangeModelActivity extends BaseActivity {

    private static final int[] MODE_VIEWS = {R.id.change_model_speed, R.id.change_model_safe, R.id.change_model_app};

    private ViewGroup regionGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_model);
        regionGroup = findViewById(R.id.change_model_region_group);
        for (int i = 0; i < MODE_VIEWS.length; i++) {
            // A fresh local per pass gives each lambda its own mode: index 0 gives 1, index 2
            // gives 3.
            int mode = i + 1;
            findViewById(MODE_VIEWS[i]).setOnClickListener(v -> onModeClick(mode));
        }
        refresh();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Message 1001 on this activity's handler redraws the marks and regions; other messages go
        // to BaseActivity.
        if (message.what == 1001) {
            refresh();
            return true;
        }
        return super.handleMessage(message);
    }

    public final void onModeClick(int mode) {
        if (NodeManager.getInstance().getMode() != mode) {
            NodeManager.getInstance().setMode(mode);
            // The screen stays open after a mode change, so a region can still be chosen.
            setResult(RESULT_FIRST_USER);
            refresh();
        }
    }

    public final void onRegionClick(int regionId) {
        if (NodeManager.getInstance().getRegionId() != regionId) {
            NodeManager.getInstance().setRegionId(regionId);
            setResult(RESULT_FIRST_USER);
        }
        // Closes even when the region is unchanged, leaving the result as it was.
        finish();
    }

    private void refresh() {
        NodeManager nodes = NodeManager.getInstance();
        for (int i = 0; i < MODE_VIEWS.length; i++) {
            mark((TextView) findViewById(MODE_VIEWS[i]), nodes.getMode() == i + 1);
        }
        // Old rows are cleared so that repeated refreshes do not duplicate them.
        regionGroup.removeAllViews();
        // Region 0 gets a null ping, so its row shows no ping text.
        addRegion(0, null);
        for (Integer id : nodes.getRegionIds()) {
            // Skips 0 if getRegionIds lists it, since its row was already added first.
            if (id != 0) {
                addRegion(id, nodes.getPingTime(id, false));
            }
        }
    }

    private void addRegion(int id, Long ping) {
        View row = LayoutInflater.from(this).inflate(R.layout.change_model_region_item, regionGroup, false);
        TextView name = row.findViewById(R.id.change_model_region_name);
        name.setText(NodeManager.getInstance().getRegionTitle(id));
        mark(name, NodeManager.getInstance().getRegionId() == id);
        TextView pingText = row.findViewById(R.id.change_model_region_ping);
        if (ping != null) {
            // A negative ping shows the no-ping string; otherwise the value, such as 120, fills
            // change_model_ping's placeholder.
            pingText.setText(ping < 0 ? getString(R.string.change_model_no_ping) : getString(R.string.change_model_ping, ping));
        }
        row.setOnClickListener(v -> onRegionClick(id));
        regionGroup.addView(row);
    }

    private static void mark(TextView view, boolean selected) {
        // Selected entries take the main color, the others black.
        view.setTextColor(AppContext.getColor(selected ? R.color.main_color : R.color.black_color));
    }
}
