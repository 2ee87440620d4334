/*
 * Loads pages in a WebView subclass, reports their lifecycle to a WebViewEventListener and decides
 * where each clicked link goes. init must run first: it applies settings, exposes a JsBridge and
 * installs a WebViewClient and WebChromeClient whose callbacks share the load counter, error flags
 * and scroll lock kept in fields. A link either goes to an external activity, opens a new
 * WebFragment through the hosting BaseActivity's navigator, or loads in place. Touch and
 * overscroll handling cooperate with a SwipeRefreshLayout parent, and full-screen media is shown
 * in a FullscreenContainer attached to the window.
 */
package com.drarobex.main.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import androidx.collection.ArrayMap;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.fragment.WebFragment;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;

import bridge.JsBridge;

import unnamed.ApkUtils;
import unnamed.DeviceChecker;
import unnamed.StatusBarHelper;
import unnamed.Logger;
import unnamed.NetworkUtil;
import unnamed.StringDecoder;
import unnamed.WebViewEventListener;
import unnamed.AppContext;

public class CustomWebView extends WebView {

    /**
     * Load types keyed by original page URL, written on the UI thread by setUrlLoadType.
     */
    public final ArrayMap<String, Integer> loadTypes = new ArrayMap<>();
    /**
     * Map consulted by hasUrlLoadType, separate from loadTypes.
     */
    public ArrayMap<String, Integer> cachedLoadTypes = new ArrayMap<>();
    /**
     * Loads started but not yet finished; onPageStarted raises it after clamping negatives to
     * zero, while onPageFinished and in-app navigation lower it.
     */
    public int loadingCount;
    public boolean loadingInProgress = false;
    /**
     * Set by onReceivedError and cleared by loadUrl and reload; while set, a finished page sends
     * no success event and a received title is replaced by the network error text.
     */
    public boolean loadError;
    /**
     * Whether the last finished page ended in the error state: reset on a clean finish, set by the
     * pre-27 error check.
     */
    public boolean hasError;
    /**
     * Becomes true on the first touch and stays so; only then can in-app navigation push the new
     * page with animation.
     */
    public boolean touched = false;
    public WebViewEventListener listener;
    /**
     * 1 prefers the cache, 2 bypasses it, any other value chooses by network state; applied by
     * applyCacheMode.
     */
    public int cacheMode;
    /**
     * Body of the last postUrl call, kept so reload can resend it.
     */
    public byte[] postData;
    public String acceptType;
    public OverScroller scroller;
    /**
     * Set by lockScrolling and cleared once a real title arrives; while set, in-app links load in
     * this view and touch-down does not take the gesture from the parent.
     */
    public boolean scrollingLocked;
    public int loadType = 0;
    /**
     * View shown full screen through onShowCustomView; null when none is showing.
     */
    public View customView;
    public FullscreenContainer fullscreenContainer;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public WebFragment fragment = null;
    /**
     * Y at ACTION_DOWN, used to tell upward drags from downward ones.
     */
    public float touchStartY;
    public WebFragment webFragment;

    public static final HashSet KNOWN_SCHEMES = ApkUtils.newHashSetOf(new String[]{StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", "")});
    /**
     * Set when scrolling hits an edge; lets the next drag be handed to a pull-to-refresh parent.
     */
    public boolean overscrolled = false;
    /**
     * Makes that hand-off happen only once per drag.
     */
    public boolean swipeHandled = false;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Only this constructor, used when inflating from layout XML, calls ApkUtils.warmUp.
        ApkUtils.warmUp(context);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // While the scroller is running, each frame moves vertically to its current offset and
        // invalidates to ask for the next frame.
        if (this.scroller != null && this.scroller.computeScrollOffset()) {
            scrollTo(0, this.scroller.getCurrY());
            invalidate();
        }
    }

    public WebFragment getFragment() {
        return this.fragment;
    }

    public void init(WebViewEventListener eventListener) {
        this.listener = eventListener;
        this.loadingCount = 0;
        this.loadError = false;
        configureSettings();
        setScrollBarStyle(0);
        // Reports the load lifecycle to the listener by numeric code: 1 start, 2 each resource, 4
        // title, 6 clean finish, 3 every handled finish, 0 error.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webView, String url) {
                listener.onEvent(CustomWebView.this, 2, url);
                super.onLoadResource(webView, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                loadingInProgress = false;
                String title = webView.getTitle();
                // Finishes for a decoded placeholder URL are ignored, as are those with a
                // placeholder title unless an error occurred, so the counter and events react only
                // to real pages.
                if (!StringDecoder.decode("", "").equals(url) && (!StringDecoder.decode("", "").equals(title) || loadError)) {
                    if (!TextUtils.isEmpty(title)) {
                        scrollingLocked = false;
                    }
                    listener.onEvent(CustomWebView.this, 4, title);
                    --loadingCount;
                    if (!loadError) {
                        hasError = false;
                        listener.onEvent(CustomWebView.this, 6, url);
                    }
                    // Before API 27 an extra error event is sent when an error happened and no
                    // load is still pending, or when NetworkUtil reports -1. Example: two pages
                    // started (count 2) and one errors; its finish leaves count 1 and sends
                    // nothing, and the second finish brings count to 0 and sends the event.
                    if (Build.VERSION.SDK_INT < 27 && ((loadError && loadingCount <= 0) || NetworkUtil.getNetworkType(getContext()) == -1)) {
                        listener.onEvent(CustomWebView.this, 0, -1);
                        hasError = true;
                    }
                    listener.onEvent(CustomWebView.this, 3, url);
                    super.onPageFinished(webView, url);
                }
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                loadingInProgress = true;
                // Clamped because navigation and finishes can lower the counter more often than
                // loads start.
                if (loadingCount < 0) {
                    loadingCount = 0;
                }
                ++loadingCount;
                listener.onEvent(CustomWebView.this, 1, url);
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Only the error text is reported, with code 0; the flag makes later finishes
                // treat the page as failed.
                Logger.warn(description + failingUrl);
                loadError = true;
                listener.onEvent(CustomWebView.this, 0, description);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                String uri = webResourceRequest.getUrl().toString();
                // First branch: a URL whose scheme starts with a decoded prefix is parsed as an
                // intent URI; a parse failure is printed and falls through to the branches below.
                if (webResourceRequest.getUrl().getScheme().startsWith(StringDecoder.decode("", ""))) {
                    try {
                        Context context = webView.getContext();
                        Intent parseUri = Intent.parseUri(webResourceRequest.getUrl().toString(), Intent.URI_INTENT_SCHEME);
                        if (parseUri != null) {
                            // Browsable category, no explicit component or selector, and URI grant
                            // flags cleared, so resolution only matches activities that accept
                            // browsable intents and no URI permission is passed on.
                            parseUri.addCategory(Intent.CATEGORY_BROWSABLE);
                            parseUri.setComponent(null);
                            parseUri.setSelector(null);
                            parseUri.setFlags(parseUri.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                            webView.stopLoading();
                            // If some activity handles it, that activity is launched; otherwise
                            // the URL in a decoded extra opens in a new WebFragment. Either way
                            // this WebView does not load it.
                            if (context.getPackageManager().resolveActivity(parseUri, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                context.startActivity(parseUri);
                            } else {
                                String stringExtra = parseUri.getStringExtra(StringDecoder.decode("", ""));
                                ((BaseActivity) getContext()).getFragmentNavigator().startFragment(new WebFragment(stringExtra));
                            }
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                // Second branch: URLs with another decoded scheme prefix that lack a decoded
                // marker are shown inside the app.
                if (webResourceRequest.getUrl().getScheme().startsWith(StringDecoder.decode("", ""))
                        && !uri.contains(StringDecoder.decode("", ""))) {
                    --loadingCount;
                    // Returning false lets this WebView load the URL itself.
                    if (scrollingLocked) {
                        return false;
                    }
                    boolean animated = false;
                    // An animated push needs a touch and a non-blank title other than a decoded
                    // placeholder, plus either no decoded marker past the first character of the
                    // original URL or a title that differs from the text two characters after that
                    // marker.
                    if (touched && !ApkUtils.isBlank(getTitle()) && !TextUtils.equals(StringDecoder.decode("", ""), getTitle()) && (getOriginalUrl().indexOf(StringDecoder.decode("", "")) <= 0 || !getTitle().equals(getOriginalUrl().substring(getOriginalUrl().indexOf(StringDecoder.decode("", "")) + 2)))) {
                        animated = true;
                    } else if (webFragment == null) {
                        webView.loadUrl(uri);
                        return true;
                    }
                    ((BaseActivity) getContext()).getFragmentNavigator().navigateTo(animated, new WebFragment(uri));
                    // A non-animated push replaces the current page: the new fragment is added
                    // first, then the old one is removed.
                    if (!animated && webFragment != null) {
                        webFragment.getPresenter().removeFragment(webFragment);
                    }
                    return true;
                }
                // Third branch: any other URL goes to an external activity through an intent with
                // a decoded action in a new task; a failure is only printed and the URL still
                // counts as handled.
                try {
                    Intent intent = new Intent(StringDecoder.decode("", ""), webResourceRequest.getUrl());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public View getVideoLoadingProgressView() {
                return super.getVideoLoadingProgressView();
            }

            @Override
            public void onHideCustomView() {
                if (customView != null) {
                    // Parent of the content view, the same group onShowCustomView attached the
                    // container to.
                    ViewGroup viewGroup = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content).getParent();
                    // Undoes onShowCustomView step by step: detaches view and container, tells the
                    // page, restores the status bar and the WebView, then clears the references.
                    fullscreenContainer.removeView(customView);
                    viewGroup.removeView(fullscreenContainer);
                    customViewCallback.onCustomViewHidden();
                    StatusBarHelper.setStatusBarVisible((Activity) getContext(), true);
                    setVisibility(View.VISIBLE);
                    customView = null;
                    fullscreenContainer = null;
                    super.onHideCustomView();
                }
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // Progress is scaled by 5/3 with integer division; for example 30 becomes 50 and
                // 60 becomes 100.
                listener.onEvent(CustomWebView.this, 7, (newProgress * 5) / 3);
                Logger.info(StringDecoder.decode("", ""), StringDecoder.decode("", "") + newProgress);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // Placeholder titles are dropped; a real one unlocks scrolling and, after an
                // error, is replaced by the network error message.
                if (!StringDecoder.decode("", "").equals(title)) {
                    scrollingLocked = false;
                    if (loadError) {
                        title = getContext().getString(R.string.tip_online_internet_error);
                    }
                    listener.onEvent(CustomWebView.this, 4, title);
                    super.onReceivedTitle(webView, title);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
                // Only one full-screen view at a time; a second request is dismissed at once
                // through its own callback.
                if (customView != null) {
                    customViewCallback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customView.setKeepScreenOn(true);
                // Attached above the content view so the container covers the whole window.
                ViewGroup viewGroup = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content).getParent();
                fullscreenContainer = new FullscreenContainer(getContext());
                fullscreenContainer.addView(view, new ViewGroup.LayoutParams(-1, -1));
                viewGroup.addView(fullscreenContainer, new ViewGroup.LayoutParams(-1, -1));
                setVisibility(View.GONE);
                StatusBarHelper.setStatusBarVisible((Activity) getContext(), false);
                CustomWebView.this.customViewCallback = customViewCallback;
                super.onShowCustomView(view, customViewCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                // Keeps the first accept type, or a decoded default when the list or its first
                // entry is empty; returning true tells the page the chooser request was taken.
                if (acceptTypes.length > 0) {
                    if (TextUtils.isEmpty(acceptTypes[0])) {
                        acceptType = StringDecoder.decode("", "");
                    } else {
                        acceptType = acceptTypes[0];
                    }
                } else {
                    acceptType = StringDecoder.decode("", "");
                }
                CustomWebView.this.setFileChooserCallback(valueCallback);
                return true;
            }
        });
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        // Always claims nested scrolling so coordinating parents receive scroll events.
        return true;
    }

    @Override
    public void loadUrl(String url) {
        try {
            // Empty URLs are ignored; otherwise the cache mode is recomputed and the error flag
            // cleared before loading, and any throwable is logged instead of thrown.
            if (!TextUtils.isEmpty(url)) {
                applyCacheMode();
                this.loadError = false;
                super.loadUrl(url);
            }
        } catch (Throwable e) {
            Logger.info(StringDecoder.decode("", ""), e.getMessage());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops this view from the internal list once it leaves the window.
        unregisterSelf();
    }

    @Override
    public void onFocusChanged(boolean z, int i, Rect rect) {
        try {
            // Exceptions thrown by the framework's focus handling are logged and swallowed.
            super.onFocusChanged(z, i, rect);
        } catch (Throwable e) {
            Logger.info(StringDecoder.decode("", ""), e.getMessage());
        }
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // A clamp on either axis means the content reached an edge, so the parent may intercept
        // touches again.
        if (clampedX || clampedY) {
            this.overscrolled = true;
            requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        this.touched = true;
        ViewParent parent = getParent();
        if (parent instanceof SwipeRefreshLayout) {
            // On down, the Y is recorded and, unless scrolling is locked, the parent is kept from
            // intercepting so the page receives the gesture.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                this.touchStartY = motionEvent.getY();
                if (!this.scrollingLocked) {
                    requestDisallowInterceptTouchEvent(true);
                }
            } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // A negative delta is an upward drag: down at 300 then a move at 260 gives -40,
                // which resets the hand-off state and disables refresh.
                float y = motionEvent.getY() - this.touchStartY;
                if (y < 0.0f) {
                    this.overscrolled = false;
                    this.swipeHandled = false;
                    ((SwipeRefreshLayout) parent).setEnabled(false);
                }
                // After an edge was hit, the first move enables refresh and replays the event as a
                // synthetic ACTION_DOWN to this view and to the refresh layout so it starts
                // tracking from the current point; the copy is recycled after both dispatches.
                if (this.overscrolled && !this.swipeHandled) {
                    this.swipeHandled = true;
                    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) parent;
                    swipeRefreshLayout.setEnabled(true);
                    MotionEvent obtain = MotionEvent.obtain(motionEvent);
                    obtain.setAction(MotionEvent.ACTION_DOWN);
                    dispatchTouchEvent(obtain);
                    swipeRefreshLayout.dispatchTouchEvent(obtain);
                    obtain.recycle();
                }
            }
        }
        // Normal WebView handling still runs for every event.
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean overScrollBy(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, boolean z) {
        return super.overScrollBy(i, i2, i3, i4, i5, i6, i7, i8, z);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        // Stored before posting so a later reload resubmits the same body.
        this.postData = postData;
        super.postUrl(url, postData);
    }

    public boolean goBackIfAllowed() {
        // No going back on incompatible devices whose model name contains a decoded marker, nor
        // when there is no history.
        if (!DeviceChecker.isCompatible() && Build.MODEL.indexOf(StringDecoder.decode("", "")) != -1) {
            return false;
        }
        if (!canGoBack()) {
            return false;
        }
        goBack();
        return true;
    }

    // Removes this view from a list held in an internal field, read via reflection.
    public void unregisterSelf() {
        Object fieldValue;
        try {
            fieldValue = ApkUtils.getFieldValue(this, StringDecoder.decode("", ""));
            if (fieldValue != null) {
                List list = (List) ApkUtils.getFieldValue(fieldValue, StringDecoder.decode("", ""));
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        // Compares by identity, so only this exact instance is removed.
                        if (list.get(i) == this) {
                            list.remove(i);
                        }
                    }
                    return;
                }
                return;
            }
            return;
        } catch (Throwable th) {
            Logger.info(StringDecoder.decode("", ""), th.getMessage());
            return;
        }
    }

    @Override
    public void reload() {
        this.loadError = false;
        // A page loaded by POST is posted again to its original URL with the saved body after
        // clearing history; otherwise the plain reload runs.
        if (this.postData == null) {
            super.reload();
        } else {
            clearHistory();
            postUrl(getOriginalUrl(), this.postData);
        }
    }

    public final void applyCacheMode() {
        int mode;
        // Example: cacheMode 0 with NetworkUtil reporting -1 gives LOAD_CACHE_ELSE_NETWORK, and
        // any other network type gives LOAD_DEFAULT.
        switch (this.cacheMode) {
            case 1:
                mode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
                break;
            case 2:
                mode = WebSettings.LOAD_NO_CACHE;
                break;
            default:
                mode = NetworkUtil.getNetworkType(getContext()) != -1 ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK;
                break;
        }
        try {
            getSettings().setCacheMode(mode);
        } catch (Exception e) {
            Logger.info(StringDecoder.decode("", ""), e.getMessage());
        }
    }

    public void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public void setFragment(WebFragment fragment) {
        this.fragment = fragment;
    }

    public void setShowImage(boolean show) {
        getSettings().setBlockNetworkImage(!show);
    }

    public void setUrlLoadType(int type) {
        // Posted to the UI thread because WebView methods such as getOriginalUrl expect it; an
        // empty original URL records nothing.
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String originalUrl = getOriginalUrl();
                if (!TextUtils.isEmpty(originalUrl)) {
                    loadTypes.put(originalUrl, type);
                }
            }
        });
    }

    public void setWebFragment(WebFragment webFragment) {
        this.webFragment = webFragment;
    }

    public void configureSettings() {
        WebSettings settings = getSettings();
        try {
            settings.setJavaScriptEnabled(true);
        } catch (Throwable e) {
            Logger.info(StringDecoder.decode("", ""), e.getMessage());
        }
        // The starting cache mode follows the network state the same way applyCacheMode's default
        // case does.
        if (NetworkUtil.getNetworkType(getContext()) == -1) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= 29) {
            settings.setForceDark(1);
        }
        settings.setLoadWithOverviewMode(true);
        // Remote debugging is on only for builds marked debuggable.
        setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        // Exposes a JsBridge to page scripts under a decoded name, then removes three other
        // decoded interface names.
        addJavascriptInterface(new JsBridge(this), StringDecoder.decode("", ""));
        removeJavascriptInterface(StringDecoder.decode("", ""));
        removeJavascriptInterface(StringDecoder.decode("", ""));
        removeJavascriptInterface(StringDecoder.decode("", ""));
    }

    public boolean hasUrlLoadType() {
        // True only when cachedLoadTypes holds 1 for the current original URL; false for an empty
        // URL or a missing entry.
        if (TextUtils.isEmpty(getOriginalUrl())) {
            return false;
        }
        Integer num = this.cachedLoadTypes.get(getOriginalUrl());
        return num != null && 1 == num.intValue();
    }

    public void lockScrolling() {
        this.scrollingLocked = true;
    }

    public final void onFileChooserCleared() {
    }

    public final void setFileChooserCallback(ValueCallback valueCallback) {
        onFileChooserCleared();
    }

    /**
     * Black host for full-screen views, padded at the top by ApkUtils.getDimensionPixelSize.
     */
    public static class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
            setPadding(0, ApkUtils.getDimensionPixelSize(), 0, 0);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent motionEvent) {
            // Claims every gesture so ancestors do not intercept touches meant for the full-screen
            // view.
            requestDisallowInterceptTouchEvent(true);
            return super.dispatchTouchEvent(motionEvent);
        }
    }
}
