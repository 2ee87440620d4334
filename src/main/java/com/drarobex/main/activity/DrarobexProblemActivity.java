/*
 * Shows a web page in a transparent WebView with no scroll bars. The address is the RequestParams
 * base URL, a decoded segment and the path from the intent extra. When the page reports a title,
 * each literal backslash-n pair is turned into a newline before the title goes into titleText.
 */
package com.drarobex.main.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.RequestParams;
import unnamed.StringDecoder;

public class DrarobexProblemActivity extends BaseActivity {
	public static final String EXTRA_PATH = StringDecoder.decode("", "");
	public String path;
	public WebView webView;
	public TextView titleText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem);
		webView = findViewById(R.id.problem_content);
		titleText = findViewById(R.id.problem_title);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleText.setText(decodeTitle(DrarobexProblemActivity.this, title));
			}
		});
		path = getIntent().getStringExtra(EXTRA_PATH);
		webView.loadUrl(RequestParams.getBaseUrl() + StringDecoder.decode("", "") + path);
	}
	
	/**
	 * Walks the characters once. A backslash followed by n becomes one newline and the n is
	 * skipped, so the four characters a, \, n, b become a, newline, b. The last-index check keeps
	 * i + 1 inside the array, so a trailing backslash is copied as is.
	 */
	public final String unescapeNewlines(String text) {
		char[] charArray = text.toCharArray();
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i <= charArray.length - 1; i++) {
			if (i != charArray.length - 1 && charArray[i] == '\\' && charArray[i + 1] == 'n') {
				i++;
				stringBuilder.append("\n");
			} else {
				stringBuilder.append(charArray[i]);
			}
		}
		return stringBuilder.toString();
	}
	
	public static String decodeTitle(DrarobexProblemActivity activity, String title) {
		return activity.unescapeNewlines(title);
	}
}
