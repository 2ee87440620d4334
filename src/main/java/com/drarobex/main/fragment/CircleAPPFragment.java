/*
 * On view creation, reads the stored circle data, picks the class whose id matches the intent's
 * class extra, and opens the tab named by the tab extra. The hot tab binds the cached hot list
 * directly. The class tab builds the class strip and an empty app list, then posts a request for
 * the selected class. The reply goes through onAppsLoaded and, on the UI thread, into appItems.
 * The three item lists, selectedClass and the current request are shared by the adapters and the
 * load methods.
 */
package com.drarobex.main.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;
import com.drarobex.main.adapter.holder.AppClassHolder;
import com.drarobex.main.adapter.holder.CircleAppHotViewHolder;
import com.drarobex.main.adapter.holder.CircleAppViewHolder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.CircleItem;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.ImageLoader;
import unnamed.JsonResponseCallback;
import unnamed.PreferenceStore;
import unnamed.RequestParams;
import unnamed.StringDecoder;

/**
 * The circle's apps in two tabs: the hot apps ranked, and the classes with the apps of the chosen
 * one. The hot apps and the classes come from the circle's data that the circle tab keeps; a
 * class's apps are asked of the server, and come in the form of the circle's hot apps.
 */
public class CircleAPPFragment extends BaseFragment {
    public final static String tag = StringDecoder.decode("", "");

    /**
     * Each list holds CircleItem objects and is read directly by its adapter at bind time.
     */
    public ArrayList hotItems = new ArrayList();
    public ArrayList classItems = new ArrayList();
    public ArrayList appItems = new ArrayList();
    /**
     * Index into classItems; it stays 0 when no class matches the intent's id.
     */
    public int selectedClass;
    /**
     * Only one request is kept; loadApps cancels it before replacing it.
     */
    public HttpRequest request;
    private TextView hotTab;
    private TextView classTab;
    private RecyclerView classList;
    private RecyclerView appList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.circle_app_fragment_layout, container, false);
        hotTab = root.findViewById(R.id.circle_app_tab_hot);
        classTab = root.findViewById(R.id.circle_app_tab_class);
        classList = root.findViewById(R.id.circle_app_class_list);
        appList = root.findViewById(R.id.circle_app_list);
        classList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        appList.setLayoutManager(new LinearLayoutManager(getContext()));
        hotTab.setOnClickListener(v -> showTab(false));
        classTab.setOnClickListener(v -> showTab(true));

        try {
            // The same stored entry, read with the same arguments as in
            // CircleFragment.onCreateView; if the JSON is bad, both lists stay empty.
            CircleFragment circle = parse(new JSONObject(PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), CircleFragment.cacheKey)));
            // parseData sets a list only when its array is non-empty, so a missing list leaves the
            // field null and the empty default is kept.
            hotItems = circle.hotItems != null ? circle.hotItems : hotItems;
            classItems = circle.classItems != null ? circle.classItems : classItems;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int classId = getActivity().getIntent().getIntExtra(DrarobexCircleAPPActivity.EXTRA_CLASS_ID, -1);
        // There is no break, so when several classes share the id the last one wins.
        for (int i = 0; i < classItems.size(); i++) {
            if (classIdOf((CircleItem) classItems.get(i)) == classId) {
                selectedClass = i;
            }
        }
        // Extra value 1 opens the class tab; any other value, or no extra, opens the hot tab.
        showTab(getActivity().getIntent().getIntExtra(DrarobexCircleAPPActivity.EXTRA_TAB, 0) == 1);
        return root;
    }

    /** Reads circle data the way the circle tab does. */
    private static CircleFragment parse(JSONObject json) {
        CircleFragment circle = new CircleFragment();
        CircleFragment.applyData(circle, json);
        return circle;
    }

    /** A class's id: the host of its link, as ApkUtils.routeLink reads it; -1 when it has none. */
    public static int classIdOf(CircleItem item) {
        try {
            // A link whose host is 12 gives 12; a link with no host or a non-numeric one makes
            // parseInt throw, which is caught as -1.
            return Integer.parseInt(Uri.parse(item.getLink()).getHost());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Only the class tab sends a request; it clears appItems and sets a fresh AppAdapter first, so
     * apps from an earlier class are not shown while the new ones load.
     */
    public final void showTab(boolean classes) {
        hotTab.setTextColor(AppContext.getColor(classes ? R.color.grey_color : R.color.main_color));
        classTab.setTextColor(AppContext.getColor(classes ? R.color.main_color : R.color.grey_color));
        classList.setVisibility(classes ? View.VISIBLE : View.GONE);
        if (classes) {
            classList.setAdapter(new ClassAdapter());
            appItems = new ArrayList();
            appList.setAdapter(new AppAdapter());
            loadApps();
        } else {
            appList.setAdapter(new HotAdapter());
        }
    }

    public final void selectClass(int index) {
        selectedClass = index;
        // The whole class strip is rebound so the highlight moves from the old class to the new
        // one.
        classList.getAdapter().notifyDataSetChanged();
        loadApps();
    }

    private void loadApps() {
        // Returns early when there are no classes; with an empty list, index 0 is already out of
        // range.
        if (selectedClass >= classItems.size()) {
            return;
        }
        if (request != null) {
            request.cancel();
        }
        request = new HttpRequest();
        request.setCallback(this::onAppsLoaded);
        // The chosen class's id is sent as a string parameter.
        request.putParam(StringDecoder.decode("", ""), String.valueOf(classIdOf((CircleItem) classItems.get(selectedClass))));
        request.post(RequestParams.getCircleAppUrl(), RequestParams.build(new ArrayMap<>()));
    }

    /**
     * The views are touched only through runOnUiThread.
     */
    public final void onAppsLoaded(HttpClient client, int status, Object data) {
        JsonResponseCallback callback = new JsonResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The reply has the shape of circle data, and a class's apps come in its hot list;
                // that list is null when the reply has none, which shows as an empty list.
                ArrayList apps = parse(json).hotItems;
                AppContext.runOnUiThread(() -> showApps(apps != null ? apps : new ArrayList()));
            }

            @Override
            public void onFailure(int code, String message) {
                AppContext.runOnUiThread(() -> Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show());
            }
        };
        // Any status other than success goes straight to onFailure with a generic message string.
        if (status == HttpClient.STATUS_SUCCESS) {
            ApkUtils.handleJsonResponse((String) data, callback);
        } else {
            callback.onFailure(status, AppContext.getString(R.string.login_activity_fail));
        }
    }

    private void showApps(ArrayList apps) {
        appItems = apps;
        // If the hot tab was chosen while the request ran, the apps are stored but not shown.
        if (appList.getAdapter() instanceof AppAdapter) {
            appList.getAdapter().notifyDataSetChanged();
        }
    }

    private static void loadIcon(ImageView view, CircleItem item) {
        ImageLoader.with(view).load(item.getIconUrl()).placeholder(R.drawable.circle_default).into(view);
    }

    private class HotAdapter extends RecyclerView.Adapter<CircleAppHotViewHolder> {
        @NonNull
        @Override
        public CircleAppHotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CircleAppHotViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.circle_app_hot_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CircleAppHotViewHolder holder, int position) {
            CircleItem item = (CircleItem) hotItems.get(position);
            // Ranks shown are 1-based, so position 0 reads "1".
            holder.itemNum.setText(String.valueOf(position + 1));
            holder.name.setText(item.getName());
            loadIcon(holder.image, item);
            holder.itemView.setOnClickListener(v -> {
                // Rapid repeat taps are filtered out by isDoubleClick.
                if (!ApkUtils.isDoubleClick()) {
                    ApkUtils.openLink(getActivity(), item.getLink(), item.getTitle());
                }
            });
        }

        @Override
        public int getItemCount() {
            return hotItems.size();
        }
    }

    private class ClassAdapter extends RecyclerView.Adapter<AppClassHolder> {
        @NonNull
        @Override
        public AppClassHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AppClassHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.circle_app_class_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AppClassHolder holder, int position) {
            CircleItem item = (CircleItem) classItems.get(position);
            // The selection is worked out when each row is bound, which is why selectClass rebinds
            // every row.
            holder.selected = position == selectedClass;
            holder.sortIndex = position;
            holder.circleAppClassName.setText(item.getName());
            holder.circleAppClassName.setTextColor(AppContext.getColor(holder.selected ? R.color.main_color : R.color.black_color));
            loadIcon(holder.circleAppClassBackground, item);
            holder.itemView.setOnClickListener(v -> selectClass(position));
        }

        @Override
        public int getItemCount() {
            return classItems.size();
        }
    }

    private class AppAdapter extends RecyclerView.Adapter<CircleAppViewHolder> {
        @NonNull
        @Override
        public CircleAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CircleAppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.circle_app_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CircleAppViewHolder holder, int position) {
            CircleItem item = (CircleItem) appItems.get(position);
            holder.sortIndex = position;
            holder.downloadUrl = item.getLink();
            holder.iconUrl = item.getIconUrl();
            holder.name.setText(item.getName());
            loadIcon(holder.image, item);
            // The app keeps no downloads of its own: the download goes to the browser.
            holder.updateAppStatus(null);
            // The link is read from the holder, which onBind sets just above.
            holder.goFront.setOnClickListener(v -> ApkUtils.openUri(holder.downloadUrl));
        }

        @Override
        public int getItemCount() {
            return appItems.size();
        }
    }
}
