/*
 * Hosts a web page inside a fragment. The constructor fixes the URL, and onCreateView inflates the
 * layout, wires the nested-scroll web view and, when the host activity asks for it, an editable
 * title bar, then loads the URL and logs an analytics event. The title bar's address field loads
 * typed text, and its right button opens a popup that shows the connection state, mode and region,
 * kept current by a local broadcast receiver registered only while the popup is open. Back
 * handling first walks the web view's history before deferring to the base class, and download
 * messages update two text views only while a loading dialog is showing.
 */
package com.drarobex.main.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.feilun.main.R;
import com.drarobex.main.LchaService;
import com.drarobex.main.DrarobexWebActivity;
import com.drarobex.main.View.CustomWebView;
import com.drarobex.main.View.NestedScrollWebView;
import com.drarobex.main.activity.DrarobexChangeModelActivity;

import unnamed.StringDecoder;
import unnamed.RegionConstants;
import unnamed.NodeManager;
import unnamed.ApkUtils;
import unnamed.DownloadTask;
import unnamed.AppContext;
import unnamed.Logger;

/**
 * webView and titleBar stay null until onCreateView runs; urlEdit and urlCloseButton stay null
 * unless the title bar is shown.
 */
public class WebFragment extends BaseFragment {
    /**
     * Copied from the host activity in onCreateView; the parent listener checks it before writing
     * into urlEdit, which is bound only with the title bar.
     */
    private boolean showTitleBar = false;
    private String url;
    private NestedScrollWebView webView;
    private View titleBar;
    private Dialog loadingDialog;
    private TextView statusText;
    private TextView speedText;
    private EditText urlEdit;
    private View urlCloseButton;

    /** The fragment manager's form, used when it re-creates the fragment. */
    public WebFragment() {
        super();
    }

    /**
     * Only when the current region equals the host-rewrite region and the URL is not blank, a URL
     * whose host matches a fixed value has the first match of one fixed string replaced by
     * another. Any other URL is stored exactly as given.
     */
    public WebFragment(String url) {
        super();
        if (NodeManager.getInstance().getCurrentRegionId() == RegionConstants.HOST_REWRITE_REGION
                && !ApkUtils.isBlank(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null && StringDecoder.decode("", "").equals(uri.getHost())) {
                url = url.replaceFirst(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            }
        }
        this.url = url;
    }

    @Override
    public boolean canGoBack2() {
        return false;
    }

    @Override
    public boolean hasPendingWork() {
        if (webView.getWebView().canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.hasPendingWork();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 102 with RESULT_OK starts LchaService with a fixed action; any other
        // result only reaches the base class.
        if (requestCode == 102
                && resultCode == Activity.RESULT_OK) {
            getActivity().startService(new Intent(getActivity(), LchaService.class)
                    .setAction(StringDecoder.decode("", "")));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.release();
        }
        try {
            CustomWebView customWebView = webView.getWebView();
            customWebView.stopLoading();
            ViewParent parent = customWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(customWebView);
            }
            customWebView.removeAllViews();
            customWebView.destroy();
        } catch (Throwable e) {
            Logger.log(StringDecoder.decode("", ""), e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1002 carries a DownloadTask in obj and is applied only while the loading dialog
        // exists and is showing; every message still goes on to the base class.
        if (msg.what == 1002) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                updateDownloadState((DownloadTask) msg.obj);
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the host activity to be a DrarobexWebActivity.
        showTitleBar = ((DrarobexWebActivity) getActivity()).showTitleBar;

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.web_fragment_layout, null);
        titleBar = rootView.findViewById(R.id.web_fragment_title_bar);
        webView = rootView.findViewById(R.id.web_fragment_web_view);

        // Without the title bar, the web view gets a top margin from
        // ApkUtils.getDimensionPixelSize() in place of the hidden bar; the cast assumes its parent
        // lays it out as a LinearLayout.
        if (!showTitleBar) {
            titleBar.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) webView.getLayoutParams()).topMargin = ApkUtils.getDimensionPixelSize();
        } else {
            bindTitleBar(rootView);
        }

        webView.setRefreshing(true);
        webView.getWebView().setWebFragment(this);
        // Every download the page starts is forwarded to startDownload, which uses only the URL.
        webView.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength)
                -> {
            startDownload(url, userAgent, contentDisposition, mimetype, contentLength);
        });
        webView.loadUrl(url);
        webView.getWebView().lockScrolling();
        webView.setShouldShowProgressBar(true);
        // Type 1 events carry text that is mirrored into the address field; other types are
        // ignored here.
        webView.setParentListener((view, type, data) -> {
            if (type == 1 && showTitleBar) {
                urlEdit.setText((CharSequence) data);
            }
        });

        // Logs the loaded URL's host only when the current activity is a DrarobexWebActivity. A
        // failure, such as Uri.parse throwing on a null url, is printed and ignored so the view is
        // still returned.
        if (AppContext.getCurrentActivity() != null && AppContext.getCurrentActivity() instanceof DrarobexWebActivity) {
            try {
                Bundle bundle = new Bundle();
                String host = Uri.parse(url).getHost();
                bundle.putString(StringDecoder.decode("", ""), host);
                bundle.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                ((DrarobexWebActivity) AppContext.getCurrentActivity()).firebaseAnalytics.logEvent(StringDecoder.decode("", ""), bundle);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }

    /**
     * Wires the title bar for this view: the address field starts with the stored url, the close
     * button clears it, tapping the surrounding group focuses it, and back asks the presenter to
     * detach.
     */
    private void bindTitleBar(ViewGroup rootView) {
        rootView.findViewById(R.id.web_title_right).setOnClickListener(this::showTitlePopup);

        urlEdit = rootView.findViewById(R.id.web_title_edit);
        urlCloseButton = rootView.findViewById(R.id.web_title_url_close);
        urlCloseButton.setOnClickListener(this::clearUrlText);
        urlEdit.setText(url);

        rootView.findViewById(R.id.web_title_back).setOnClickListener(this::onBackClicked);

        rootView.findViewById(R.id.web_title_edit_group)
                .setOnClickListener(this::focusUrlEdit);

        urlEdit.setOnFocusChangeListener(this::onUrlFocusChanged);

        urlEdit.setOnEditorActionListener(this::onUrlEditorAction);
    }

    private void focusUrlEdit(View v) {
        urlEdit.requestFocus();
    }

    /**
     * Gaining focus switches the field to edit layout: left-aligned, with 48dp right padding to
     * leave room for the visible close button, and the soft keyboard requested. Losing focus
     * restores the centered display layout with 5dp right padding and hides the close button.
     */
    private void onUrlFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            urlCloseButton.setVisibility(View.VISIBLE);
            urlEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            urlEdit.setPadding(ApkUtils.dpToPixelsApp(15), 0,
                    ApkUtils.dpToPixelsApp(48), 0);
            (getContext().getSystemService(InputMethodManager.class))
                    .showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        } else {
            urlCloseButton.setVisibility(View.GONE);
            urlEdit.setGravity(Gravity.CENTER);
            urlEdit.setPadding(ApkUtils.dpToPixelsApp(15), 0,
                    ApkUtils.dpToPixelsApp(5), 0);
        }
    }

    /**
     * Text that ApkUtils.isSpecialUrl accepts is loaded as typed; anything else gets a fixed
     * prefix first. Clearing focus returns the field to display layout through onUrlFocusChanged,
     * and returning false leaves the editor action unconsumed.
     */
    private boolean onUrlEditorAction(TextView v, int actionId, KeyEvent event) {
        String text = urlEdit.getText().toString();
        if (ApkUtils.isSpecialUrl(text)) {
            webView.loadUrl(text);
        } else {
            webView.loadUrl(StringDecoder.decode("", "") + text);
        }
        urlEdit.clearFocus();
        return false;
    }

    /**
     * Builds a focusable drop-down shown below the pressed view, offset 200 pixels right and 5dp
     * up.
     */
    private void showTitlePopup(View view) {
        //popup
        ViewGroup l = (ViewGroup) LayoutInflater.from(getActivity())
                .inflate(R.layout.web_title_popup_layout, null);
        ViewGroup bt = l.findViewById(R.id.web_title_start_vpn_button);
        // The toggle image sits 18dp to the right when connected and at 0 when not; here it jumps
        // straight there, while the receiver below animates the same move over 400 ms.
        if (AppContext.isConnected()) {
            bt.setBackgroundResource(R.drawable.pop_up_connect_background);
            bt.findViewById(R.id.web_title_start_vpn_img)
                    .setTranslationX(ApkUtils.dpToPixelsApp(18));
        } else {
            bt.setBackgroundResource(R.drawable.pop_up_not_connect_background);
            bt.findViewById(R.id.web_title_start_vpn_img)
                    .setTranslationX(0);
        }
        // Lives exactly as long as the popup: the dismiss listener unregisters it, so each show
        // registers a fresh receiver. The isShown check skips updates when the button is not on
        // screen.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ((StringDecoder.decode("", ""))
                        .equals(intent.getAction())) {
                    if (bt != null && bt.isShown()) {
                        if (AppContext.isConnected()) {
                            bt.setBackgroundResource(R.drawable.pop_up_connect_background);
                            bt.findViewById(R.id.web_title_start_vpn_img)
                                    .animate().translationX(ApkUtils.dpToPixelsApp(18)).setDuration(400).start();
                        } else {
                            bt.setBackgroundResource(R.drawable.pop_up_not_connect_background);
                            bt.findViewById(R.id.web_title_start_vpn_img)
                                    .animate().translationX(0).setDuration(400).start();
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver,
                        new IntentFilter((StringDecoder.decode("", ""))));
        // Modes 1, 2 and 3 map to the speed, safe and app titles; any other value keeps the speed
        // title set as the default.
        int current = NodeManager.getInstance().getMode();
        int title = R.string.change_model_activity_speed_model;
        switch (current) {
            case 1: {
                title = R.string.change_model_activity_speed_model;
                break;
            }
            case 2: {
                title = R.string.change_model_activity_safe_model;
                break;
            }
            case 3: {
                title = R.string.change_model_activity_app_model;
                break;
            }
        }
        // Region id 0 picks the auto label, any other id the not-auto label; a fixed separator and
        // the current region's title are appended to the formatted mode text.
        final String modeTitle = String.format(AppContext.getString(R.string.main_fragment_mode),
                AppContext.getString(title), NodeManager.getInstance().getRegionId() == 0
                        ? AppContext.getString(R.string.region_select_auto)
                        : AppContext.getString(R.string.region_select_not_auto)
        ) + StringDecoder.decode("", "")
                + NodeManager.getInstance().getCurrentRegionTitle();
        ((TextView) l.findViewById(R.id.web_title_node_hit)).setText(modeTitle);
        // The true flag makes the popup focusable.
        PopupWindow popupWindow = new PopupWindow(l,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        l.findViewById(R.id.web_title_change_node_group).setOnClickListener(v -> {
            openChangeModel(popupWindow, v);
        });
        l.findViewById(R.id.web_title_add_to_favorite).setOnClickListener(v -> {
            addToFavorite(popupWindow, v);
        });
        l.findViewById(R.id.web_title_start_vpn_group).setOnClickListener(v -> {
            toggleVpn(v);
        });
        popupWindow.setBackgroundDrawable(AppContext.getContext().
                getDrawable(R.drawable.rounded_rectangle_10r_white));
        popupWindow.setElevation(ApkUtils.dpToPixelsApp(15));
        // Dismissal by any path, including the change-model and favorite buttons, unregisters this
        // popup's receiver.
        popupWindow.setOnDismissListener(() -> {
            unregisterVpnReceiver(receiver);
        });
        popupWindow.setContentView(l);
        popupWindow.showAsDropDown(view, 200, -ApkUtils.dpToPixelsApp(5));
    }

    /**
     * Opens the mode-change screen and closes the popup, which also unregisters its receiver.
     */
    private void openChangeModel(PopupWindow popupWindow, View v) {
        startActivity(new Intent(getActivity(), DrarobexChangeModelActivity.class));
        popupWindow.dismiss();
    }

    /**
     * Saves the web view's current title and URL. The popup is dismissed right after the call
     * without waiting for the callback, which sets AppContext.favoritesChanged.
     */
    private void addToFavorite(PopupWindow popupWindow, View v) {
        AppContext.addFavorite(webView.getWebView().getTitle(), webView.getWebView().getUrl(),
                () -> {
            onFavoriteSaved();
        });
        popupWindow.dismiss();
    }

    /**
     * Leaves the popup open, so the receiver can animate the button as the connection state
     * changes.
     */
    private void toggleVpn(View v) {
        AppContext.toggleConnect(getActivity());
    }

    private void unregisterVpnReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getActivity()).
                unregisterReceiver(receiver);
    }

    private static void onFavoriteSaved() {
        AppContext.favoritesChanged = true;
    }

    private void clearUrlText(View v) {
        urlEdit.setText("");
    }

    private void onBackClicked(View v) {
        notifyPresenterDetach();
    }

    /**
     * Hands only the URL to ApkUtils.openUri; the user agent, disposition, MIME type and length
     * are ignored.
     */
    private static void startDownload(String url, String userAgent,
                                      String contentDisposition,
                                      String mimetype, long contentLength) {
        ApkUtils.openUri(url);
    }

    /**
     * Status 1 shows the pause action and later appends speed; 3 shows wait; 2 and -1 both show
     * continue and prefix the paused label and a space; any other status shows download. For
     * status 2, the text is the paused label, a space, the downloaded size, a fixed separator, the
     * total size and a trailing space.
     */
    private void updateDownloadState(DownloadTask downloadState) {
        StringBuilder stringBuilder = new StringBuilder();
        switch (downloadState.status) {
            case 1: {
                statusText.setText(R.string.app_pause);
                break;
            }
            case 3: {
                statusText.setText(R.string.app_wait);
                break;
            }
            case 2: {
                statusText.setText(R.string.app_continue);
                stringBuilder.append(AppContext.getString(R.string.app_paused));
                stringBuilder.append(" ");
                break;
            }
            case -1: {
                statusText.setText(R.string.app_continue);
                stringBuilder.append(AppContext.getString(R.string.app_paused));
                stringBuilder.append(" ");
                break;
            }
            default: {
                statusText.setText(R.string.app_download);
                break;
            }
        }

        stringBuilder.append(ApkUtils.formatByteSize(downloadState.downloadedBytes));
        stringBuilder.append(StringDecoder.decode("", ""));
        stringBuilder.append(ApkUtils.formatByteSize(downloadState.totalBytes));
        stringBuilder.append(" ");
        // Speed is shown only for status 1, formatted with formatByteSizeRaw instead of
        // formatByteSize.
        if (downloadState.status == 1) {
            stringBuilder.append(ApkUtils.formatByteSizeRaw(downloadState.speed));
        }
        speedText.setText(stringBuilder.toString());
    }
}
