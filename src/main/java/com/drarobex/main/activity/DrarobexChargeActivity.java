/*
 * Loads one page, the base address plus a path from StringDecoder, into a web view with JavaScript
 * turned on.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.RequestParams;
import unnamed.StringDecoder;

/**
 * The VIP charge screen: the server's charge page, where the plans are chosen and paid. The app
 * itself takes no payment.
 */
public class DrarobexChargeActivity extends BaseActivity {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        webView = findViewById(R.id.charge_content);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, links open inside this web view instead of being handed
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(RequestParams.getBaseUrl() + StringDecoder.decode("", ""));
    }
}
