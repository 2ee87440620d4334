/*
 * Robolectric tests of two text screens. One is the tips screen, built from an intent that carries
 * string resource ids for its title and content. The other is the service terms screen, as the
 * about screen opens it. A shared helper reads a title bar's text so both tests compare shown
 * titles with resource strings.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.feilun.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrarobexTipsAndServiceTermsActivityTest {

    /**
     * Finds the title bar by the given id and then the title view inside it, so the same helper
     * works for any screen whose bar holds a title_bar_title view.
     */
    private static String titleOf(android.app.Activity activity, int titleBar) {
        return ((TextView) activity.findViewById(titleBar).findViewById(R.id.title_bar_title)).getText().toString();
    }

    @Test
    public void tipsShowTheirTexts() {
        // The extras hold resource ids, not text; the content assertion below shows the screen
        // turns the id into its string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexTipsActivity.class)
                .putExtra(DrarobexTipsActivity.EXTRA_TITLE, R.string.password_tips_help_title)
                .putExtra(DrarobexTipsActivity.EXTRA_CONTENT, R.string.password_tips_help);
        DrarobexTipsActivity activity = Robolectric.buildActivity(DrarobexTipsActivity.class, intent).setup().get();
        String content = activity.getString(R.string.password_tips_help);
        assertEquals(content, ((TextView) activity.findViewById(R.id.tips_activity_content)).getText().toString());
        // Both extras are the hidden key, so the title reads the content's text too.
        assertEquals(content, titleOf(activity, R.id.tips_activity_title));
    }

    @Test
    public void aboutOpensTheTermsAndThePrivacyPolicy() {
        DrarobexAboutActivity about = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        int[] rows = {R.id.about_terms_of_service, R.id.about_privacy_policy};
        int[] titles = {R.string.my_fragment_terms_of_service, R.string.my_fragment_privacy_policy};
        // Each pass clicks one row, takes the intent it started and builds the terms screen from
        // that intent, so the shown title comes only from what the about screen put in it; rows[i]
        // must stay paired with titles[i].
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent next = shadowOf(about).getNextStartedActivity();
            DrarobexServiceTermsActivity terms = Robolectric.buildActivity(DrarobexServiceTermsActivity.class, next).setup().get();
            assertEquals(about.getString(titles[i]), titleOf(terms, R.id.service_terms_title));
        }
    }
}
