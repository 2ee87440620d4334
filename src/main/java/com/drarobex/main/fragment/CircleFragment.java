/*
 * The circle tab: it draws a carousel, a grid of app classes and a grid of hot apps from data
 * stored in preferences, then asks the server for fresh data. The fetch is guarded by a static
 * flag, so only one request is made across all instances unless a failure clears it. A reply goes
 * through onNetworkEvent to CircleDataCallback, which stores the new content and calls back into
 * applyData and refreshViews. The "more" buttons open the app list activity on one of its two
 * tabs, and carousel or grid taps open the item's link.
 */
package com.drarobex.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feilun.main.R;
import com.drarobex.main.View.TopView;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.CircleItem;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.ImageLoader;
import unnamed.PreferenceStore;
import unnamed.RequestParams;
import unnamed.StringDecoder;

public class CircleFragment extends BaseFragment {

    //默认数据
    public static final String cacheKey = StringDecoder.decode("",
            "");
    //轮播图数据
    public ArrayList topItems;
    //分类图标数据
    public ArrayList classItems;
    //热门apk数据
    public ArrayList hotItems;
    //轮播图
    public TopView topView;
    /**
     * The flag is static and set before the request goes out, so onResume right after onCreateView
     * does not send a second one; CircleDataCallback.onFailure clears it.
     */
    public static boolean initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup maincontent = (ViewGroup) inflater.inflate(R.layout.circle_fragment_layout, null);
        String cachedata = PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), cacheKey);
        try {
            JSONObject cachejson = new JSONObject(cachedata);
            this.parseData(cachejson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.renderViews(maincontent);

        //进入之后去拉取网络数据
        if (ApiClient.getInstance().isReady() && !initialized) {
            initialized = true;
            loadCircleData();
        }
        return maincontent;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This covers the case where the ApiClient was not ready when the view was created.
        if (ApiClient.getInstance().isReady() && !initialized) {
            initialized = true;
            loadCircleData();
        }
    }

    private void loadCircleData() {
        // A stored value below 8 is raised to 8 and saved, so "5" becomes "8" and "12" is left as
        // it is; a non-numeric value is sent unchanged.
        String version = PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        try {
            int versionNumber = Integer.parseInt(version);
            if (versionNumber < 8) {
                version = String.valueOf(8);
                PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), version);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        HttpRequest request = new HttpRequest();
        // Only a success status is handled in onNetworkEvent; any other status leaves the shown
        // data as it was.
        request.setCallback((client, status, data) -> CircleFragment.this.onNetworkEvent(client, status, data));
        request.putParam(StringDecoder.decode("", ""), version);
        request.post(RequestParams.getCircleUrl(), RequestParams.build(new ArrayMap<>()));
    }

    public static void applyData(CircleFragment fragment, JSONObject content) {
        fragment.parseData(content);
    }

    public static void refreshViews(CircleFragment fragment, ViewGroup view) {
        fragment.renderViews(view);
    }

    /**
     * 解析json数据
     */
    private void parseData(JSONObject cachejson) {
        // Each list is replaced only when its array exists and is non-empty; otherwise the earlier
        // value is kept, which is null on a new fragment.
        JSONArray hotjsonarray = cachejson.optJSONArray(StringDecoder.decode("", ""));
        if (hotjsonarray != null && hotjsonarray.length() > 0) {
            ArrayList itemarray = new ArrayList();
            for (int i1 = 0; i1 < hotjsonarray.length(); i1++) {
                JSONObject item = hotjsonarray.optJSONObject(i1);
                CircleItem hotitem = new CircleItem(item.optString(StringDecoder.decode("", "")),
                        item.optString(StringDecoder.decode("", "")),
                        item.optString(StringDecoder.decode("", "")),
                        item.optString(StringDecoder.decode("", "")));
                itemarray.add(hotitem);
                hotItems = itemarray;
            }
        }

        JSONArray classjsonarray = cachejson.optJSONArray(StringDecoder.decode("", ""));
        if (classjsonarray != null && classjsonarray.length() > 0) {
            ArrayList itemarray = new ArrayList();
            for (int i2 = 0; i2 < classjsonarray.length(); i2++) {
                JSONObject item = classjsonarray.optJSONObject(i2);
                CircleItem classitem = new CircleItem(item.optString(StringDecoder.decode("", "")),
                        item.optString(StringDecoder.decode("", "")),
                        item.optString(StringDecoder.decode("", "")));
                itemarray.add(classitem);
            }
            classItems = itemarray;
        }

        JSONArray topjsonarray = cachejson.optJSONArray(StringDecoder.decode("", ""));
        if (topjsonarray != null && topjsonarray.length() > 0) {
            ArrayList arrarray = new ArrayList();
            for (int i3 = 0; i3 < topjsonarray.length(); i3++) {
                JSONObject item = topjsonarray.optJSONObject(i3);
                CircleItem topitem = new CircleItem(item.optString(StringDecoder.decode("", "")),
                        item.optString(StringDecoder.decode("", "")));
                arrarray.add(topitem);
            }
            topItems = arrarray;
        }
    }

    /**
     * 刷新组件数据
     */
    public final void renderViews(ViewGroup view) {
        // The view is null when CircleDataCallback redraws after the view is gone.
        if (view == null) {
            return;
        }

        topView = view.findViewById(R.id.circle_view_pager);
        topView.setData(topItems);
        topView.setTopViewClickListener((index) -> onTopItemClick(index));

        // 应用入口
        View.OnClickListener item_click_listener = v -> onGridItemClick(v);
        ViewGroup classGroup = view.findViewById(R.id.circle_class_group);
        // The groups are emptied before refilling so that a redraw does not stack duplicate rows.
        classGroup.removeAllViews();
        // Five items per row, for both grids.
        this.renderGrid(classGroup, 5, classItems, item_click_listener);
        view.findViewById(R.id.circle_app_class_more).setOnClickListener(view1 -> onClassMoreClick(view1));
        view.findViewById(R.id.circle_app_hot_more).setOnClickListener(view1 -> onHotMoreClick(view1));

        //热门
        ViewGroup hotGroup = view.findViewById(R.id.circle_hot_group);
        hotGroup.removeAllViews();
        this.renderGrid(hotGroup, 5, hotItems, item_click_listener);
    }

    public final void onNetworkEvent(HttpClient client, int status, Object data) {
        if (status == HttpClient.STATUS_SUCCESS) {
            ApkUtils.handleJsonResponse((String) data, new CircleDataCallback(this));
        }
    }

    public final void onTopItemClick(int index) {
        if (ApkUtils.isDoubleClick()) {
            return;
        }

        if (!AppContext.isActivityValid(this.getActivity())) {
            return;
        }
        // The index comes from TopView, which was given topItems in renderViews.
        CircleItem item = (CircleItem) topItems.get(index);
        ApkUtils.routeLinkWithoutTitleBar(CircleFragment.this.getActivity(), item.getLink());

    }

    public final void onClassMoreClick(View view) {
        if (!AppContext.isActivityValid(this.getActivity())) {
            return;
        }
        if (ApkUtils.isDoubleClick()) {
            return;
        }
        this.startActivity((new Intent(this.getActivity(), DrarobexCircleAPPActivity.class)).putExtra(StringDecoder.decode("", ""), 1));
    }

    public final void onHotMoreClick(View view) {
        if (!AppContext.isActivityValid(this.getActivity())) {
            return;
        }

        if (ApkUtils.isDoubleClick()) {
            return;
        }
        this.startActivity((new Intent(this.getActivity(), DrarobexCircleAPPActivity.class)).putExtra(StringDecoder.decode("", ""), 0));
    }

    public final void onGridItemClick(View view) {
        if (ApkUtils.isDoubleClick()) {
            return;
        }
        if (!AppContext.isActivityValid(this.getActivity())) {
            return;
        }

        // renderGrid stores each cell's CircleItem as its tag.
        CircleItem item = (CircleItem) view.getTag();
        ApkUtils.openLink(CircleFragment.this.getActivity(), item.getLink(), item.getTitle());
    }

    /**
     * 应用入口的布局 公用（图标+名称）
     *
     * @param parent      父布局
     * @param remainders  每行显示的个数
     * @param applyitems  App数据
     * @param itemclicker 条目监听
     */
    public final void renderGrid(ViewGroup parent, int remainders, ArrayList applyitems, View.OnClickListener itemclicker) {
        LinearLayout wraplayout = null;
        // Counts the cells in the current row; a new row starts whenever it is 0.
        int topremainder = 0;
        for (int i = 0; applyitems != null && i < applyitems.size(); i++) {
            if (topremainder == 0) {
                wraplayout = createRow();
            }
            topremainder++;
            CircleItem item = (CircleItem) applyitems.get(i);
            ViewGroup view = (ViewGroup) LayoutInflater.from(this.getContext())
                    .inflate(R.layout.circle_fragment_grid_view_item, null, false);
            view.setTag(item);
            ImageView img = view.findViewById(R.id.circle_fragment_grid_item_img);
            TextView title = view.findViewById(R.id.circle_fragment_grid_item_name);
            title.setText(item.getName());
            // A width of 0 with weight 1 shares the row equally among its cells; -2 is
            // WRAP_CONTENT for the height.
            wraplayout.addView(view, new LinearLayout.LayoutParams(0, -2, 1.0F));
            // A row is added when it is full or at the last item; with 7 items and 5 per row, the
            // first row is added at i=4 and a second row of 2 at i=6, and those two cells each
            // take half the width.
            if (topremainder == remainders || i == applyitems.size() - 1) {
                parent.addView(wraplayout);
                topremainder = 0;
            }
            ImageLoader.with(AppContext.getContext()).load(item.getIconUrl()).placeholder(R.drawable.circle_default)
                    .into(img);
            view.setOnClickListener(itemclicker);
        }
    }

    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(this.getContext());
        // -1 is MATCH_PARENT, so each row spans the whole group.
        LinearLayout.LayoutParams rowLayoutparams = new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowLayoutparams);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

}
