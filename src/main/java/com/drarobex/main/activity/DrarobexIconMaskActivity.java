package com.drarobex.main.activity;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;
import unnamed.PreferenceStore;
import unnamed.ApkUtils;
import unnamed.IconMaskItem;
import unnamed.AppContext;

/**
 * 图标伪装
 */
public class DrarobexIconMaskActivity extends BaseActivity {
    public int selectedId;
    public static int ITEMS_PER_ROW = 3;
    public LinearLayout contentLayout;
    public ViewGroup recoveryButton;
    public ImageView checkedImage;
    public PackageManager packageManager;
    public IconMaskItem selectedItem, previousItem;

    public final void disableComponent(ComponentName component) {
        if (packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            return;
        }
        packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public final void enableComponent(ComponentName component) {
        if (packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return;
        }
        packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public final LinearLayout createRowLayout() {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, ApkUtils.dpToPixelsApp(21), 0, 0);
        layout.setWeightSum(3);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    public final void onItemSelected(ComponentName mainComponent, View view) {
        previousItem = selectedItem;
        selectedItem = (IconMaskItem) view.getTag();
        // 避免选中同一项
        if (selectedItem == previousItem) {
            return;
        }
        // 显示选中项
        ImageView checkImage = view.findViewById(R.id.icon_mask_grid_item_check);
        checkImage.setImageResource(R.drawable.node_background);
        // 隐藏之前选中项
        if (checkedImage != null) {
            checkedImage.setImageResource(0);
        }
        // 保存当前状态
        checkedImage = checkImage;
        PreferenceStore.getInstance().putInt(StringDecoder.decode("", ""), selectedItem.id);
        selectedId = selectedItem.id;
        // 可恢复默认图标
        recoveryButton.setOnClickListener(v -> onRecoveryClick(mainComponent, v));
        recoveryButton.setClickable(selectedId != 0);
        recoveryButton.setBackgroundResource(selectedId != 0 ? R.drawable.rounded_rectangle_blue : R.drawable.rounded_rectangle_grey);
        // 切换图标
        enableComponent(selectedItem.component);
        if (previousItem != null) {
            disableComponent(previousItem.component);
        } else {
            disableComponent(mainComponent);
        }
        AppContext.refreshLauncher();
    }

    public final void onRecoveryClick(ComponentName mainComponent, View view) {
        if (selectedItem == null) {
            return;
        }
        // 保存当前状态
        PreferenceStore.getInstance().putInt(StringDecoder.decode("", ""), 0);
        selectedId = 0;
        // 切换图标
        enableComponent(mainComponent);
        disableComponent(selectedItem.component);
        AppContext.refreshLauncher();
        // 选中默认图标
        View defaultView = contentLayout.findViewById(0);
        selectedItem = (IconMaskItem) defaultView.getTag();
        checkedImage.setImageResource(0);
        checkedImage = defaultView.findViewById(R.id.icon_mask_grid_item_check);
        checkedImage.setImageResource(R.drawable.node_background);
        recoveryButton.setClickable(false);
        recoveryButton.setBackgroundResource(R.drawable.rounded_rectangle_grey);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_icon_mask);
        contentLayout = findViewById(R.id.icon_mask_content);
        recoveryButton = findViewById(R.id.icon_mask_recovery_button);
        selectedId = PreferenceStore.getInstance().getInt(StringDecoder.decode("", ""), 0);
        packageManager = getApplicationContext().getPackageManager();
        ComponentName mainComponent = new ComponentName(getBaseContext(), StringDecoder.decode("", ""));
        List<IconMaskItem> items = new ArrayList<IconMaskItem>();
        items.add(new IconMaskItem(this, 0, R.mipmap.ic_launcher, R.string.app_name, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this, 1, R.mipmap.ic_launcher_file, R.string.icon_mask_file, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this, 2, R.mipmap.ic_launcher_safe, R.string.icon_mask_safe, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this, 3, R.mipmap.ic_launcher_email, R.string.icon_mask_email, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this, 4, R.mipmap.ic_launcher_favorites, R.string.icon_mask_favorites, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this, 5, R.mipmap.ic_launcher_read, R.string.icon_mask_read, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this, 6, R.mipmap.ic_launcher_banner, R.string.icon_mask_banner, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this, 7, R.mipmap.ic_launcher_oder, R.string.icon_mask_oder, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this, 8, R.mipmap.ic_launcher_map, R.string.icon_mask_map, StringDecoder.decode("", "")));
        ViewGroup rowLayout = null;
        int itemIndex = 0;
        for (int idx = 0; idx < items.size(); idx++) {
            if (itemIndex == 0) {
                rowLayout = createRowLayout();
            }
            itemIndex++;
            IconMaskItem item = items.get(idx);
            ViewGroup layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.icon_mask_grid_view_item, null, false);
            layout.setId(item.id);
            ImageView checkImage = layout.findViewById(R.id.icon_mask_grid_item_check);
            if (item.id == selectedId) {
                checkImage.setImageResource(R.drawable.node_background);
                checkedImage = checkImage;
                selectedItem = item;
                if (selectedId != 0) {
                    recoveryButton.setClickable(true);
                    recoveryButton.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                }
            } else {
                checkImage.setImageResource(0);
            }
            ImageView iconImage = layout.findViewById(R.id.icon_mask_grid_item_img);
            iconImage.setBackgroundResource(item.iconRes);
            TextView nameText = layout.findViewById(R.id.icon_mask_grid_item_name);
            nameText.setText(item.nameRes);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            rowLayout.addView(layout, params);
            if (itemIndex == ITEMS_PER_ROW || idx == items.size() - 1) {
                // 加载一行子元素
                contentLayout.addView(rowLayout);
                itemIndex = 0;
            }
            layout.setTag(item);
            layout.setOnClickListener(v -> onItemSelected(mainComponent, v));
        }
        // 响应恢复点击
        if (recoveryButton.isClickable()) {
            recoveryButton.setOnClickListener(v -> onRecoveryClick(mainComponent, v));
        }
    }

}
