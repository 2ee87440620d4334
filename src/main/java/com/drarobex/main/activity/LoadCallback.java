/*
 * Receives the outcome of one promotion data request and routes it back to the activity,
 * remembering whether that request was a refresh. A failure sets the activity's shared flags and
 * redraws without rebuilding; a success passes the body to ApkUtils.handleJsonResponse with a
 * ResponseHandler that parses it.
 */
package com.drarobex.main.activity;

import unnamed.LoadListener;
import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.LoadingDialog;
import unnamed.HttpClient;

public class LoadCallback implements LoadListener {
    public final DrarobexPromotionManagerActivity activity;
    public final boolean refresh;

    public LoadCallback(DrarobexPromotionManagerActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    @Override
    public void onStateChanged(HttpClient task, int code, Object result) {
        // Status codes other than failed and success are ignored.
        switch (code) {
        case HttpClient.STATUS_FAILED:
            activity.loading = false;
            activity.loadFailed = true;
            if (refresh) LoadingDialog.dismiss();
            AppContext.runOnUiThread( () -> refreshAfterLoad() );
            break;
        case HttpClient.STATUS_SUCCESS:
            if (refresh) LoadingDialog.dismiss();
            AppContext.runOnUiThread( () -> ApkUtils.handleJsonResponse((String) result, new ResponseHandler(this)) );
            break;
        }
    }

    public final void refreshAfterLoad() {
        activity.updateViews(false);
    }

}
