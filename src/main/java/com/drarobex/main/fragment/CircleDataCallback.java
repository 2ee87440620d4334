/*
 * Handles the server's circle data. On success it stores one top-level field and the content
 * object as text in preferences, applies the content to the fragment's lists, and redraws on the
 * UI thread. On failure it clears the shared loaded flag.
 */
package com.drarobex.main.fragment;

import android.view.ViewGroup;

import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.JsonResponseCallback;
import unnamed.PreferenceStore;
import unnamed.StringDecoder;

/**
 * app数据解析的 回调
 */
public class CircleDataCallback implements JsonResponseCallback {

    public final CircleFragment fragment;

    public CircleDataCallback(CircleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject json) {
        String nexttime = json.optString(StringDecoder.decode("", ""));
        PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), nexttime);

        JSONObject content = json.optJSONObject(StringDecoder.decode("", ""));
        PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), content.toString());

        CircleFragment.applyData(fragment, content);
        AppContext.runOnUiThread(() -> refreshViews());
    }

    @Override
    public void onFailure(int code, String msg) {
        CircleFragment.initialized = false; // the next resume asks again
    }

    private void refreshViews() {
        // getView() is null once the fragment's view is gone, and renderViews then returns without
        // drawing.
        CircleFragment.refreshViews(fragment, (ViewGroup) fragment.getView());
    }
}
