/*
 * Builds its CustomWebView in code and registers itself as that view's event listener, so every
 * page event passes through onEvent before reaching the parent listener. Event type 1 starts the
 * spinner only when progress display is on, while types 3 and 0 stop it whatever the setting.
 * release drops the parent listener, after which events only drive the spinner.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import unnamed.WebViewEventListener;

/**
 * A CustomWebView in a SwipeRefreshLayout: pulling down reloads, and the spinner shows while a
 * page loads. The page's events go on to the parent's listener.
 */
public class NestedScrollWebView extends SwipeRefreshLayout implements WebViewEventListener {

    private final CustomWebView webView;
    private WebViewEventListener parentListener;
    private boolean showProgress;

    public NestedScrollWebView(Context context) {
        this(context, null);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new CustomWebView(context, null);
        // The web view is the layout's single child and fills it.
        addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.init(this);
        // The pull gesture shows the spinner itself; it stays until event 3 or 0 arrives.
        setOnRefreshListener(webView::reload);
    }

    public CustomWebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void goBack() {
        webView.goBack();
    }

    public void setShouldShowProgressBar(boolean show) {
        showProgress = show;
    }

    public void setParentListener(WebViewEventListener listener) {
        parentListener = listener;
    }

    public void release() {
        parentListener = null;
    }

    @Override
    public void onEvent(CustomWebView view, int type, Object data) {
        // Stopping is not tied to showProgress, so a spinner started by a pull-down is cleared
        // too.
        if (type == 1 && showProgress) {
            setRefreshing(true);
        } else if (type == 3 || type == 0) {
            setRefreshing(false);
        }
        if (parentListener != null) {
            parentListener.onEvent(view, type, data);
        }
    }
}
