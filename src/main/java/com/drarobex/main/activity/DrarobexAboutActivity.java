/*
 * Shows the about layout and opens DrarobexServiceTermsActivity from two links, passing a boolean
 * extra that selects the text: true for the terms of service, false for the privacy policy.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;

import com.drarobex.main.BaseActivity;
import com.feilun.main.R;

import unnamed.StringDecoder;

/** About the app: its icon and name, and the terms of service and the privacy policy. */
public class DrarobexAboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.about_terms_of_service).setOnClickListener(v -> openServiceTerms(true));
        findViewById(R.id.about_privacy_policy).setOnClickListener(v -> openServiceTerms(false));
    }

    private void openServiceTerms(boolean termsOfService) {
        // The same key carries both choices; only the boolean value differs.
        startActivity(new Intent(this, DrarobexServiceTermsActivity.class).putExtra(StringDecoder.decode("", ""), termsOfService));
    }
}
