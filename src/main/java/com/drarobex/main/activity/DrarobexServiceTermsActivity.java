/*
 * Shows either the terms of service or the privacy policy in a transparent WebView without
 * scrollbars, choosing between them by a boolean intent extra and setting the matching title on
 * the title bar.
 */
package com.drarobex.main.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.StringDecoder;

public class DrarobexServiceTermsActivity extends BaseActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they would find no views.
		setContentView(R.layout.activity_service_terms); 
		// true shows the terms of service, false the privacy policy
		boolean termsOfService = getIntent().getBooleanExtra(StringDecoder.decode("", ""), true);
		WebView service_terms_content = findViewById(R.id.service_terms_content);
		service_terms_content.setBackgroundColor(Color.TRANSPARENT);
		service_terms_content.setHorizontalScrollBarEnabled(false);
		service_terms_content.setVerticalScrollBarEnabled(false);
		String webData;
		LoopTitleBar loopTitleBar = findViewById(R.id.service_terms_title);
		// A missing extra counts as true, so the terms of service are the default.
		if(termsOfService){
			loopTitleBar.setTitle(R.string.my_fragment_terms_of_service);
			webData = StringDecoder.decode("",
					"");
		}
		else{
			webData = StringDecoder.decode("",
					"");
			loopTitleBar.setTitle(R.string.my_fragment_privacy_policy);
		}
				// The chosen text is loaded inline as data with a null base URL rather than
				// fetched from a page.
				service_terms_content.loadDataWithBaseURL(null, webData, StringDecoder.decode("", ""),StringDecoder.decode("", ""), null);
	}
}
