/*
 * Opens the charge screen and checks that its WebView's last loaded URL is the API base address on
 * the loopback test port.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.feilun.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrarobexChargeActivityTest {

    @Test
    public void opensTheServersChargePage() {
        // setup() runs through resume, so the page load has already been requested when the
        // WebView shadow is queried.
        DrarobexChargeActivity activity = Robolectric.buildActivity(DrarobexChargeActivity.class).setup().get();

        // The page's path is hidden: the page asked for is the API's base address.
        WebView page = activity.findViewById(R.id.charge_content);
        assertEquals("http://127.0.0.1:18080/", shadowOf(page).getLastLoadedUrl());
    }
}
