/*
 * Robolectric tests for ApkUtils helpers: routing a link into DrarobexCircleAPPActivity, mapping
 * raw JSON answers onto a JsonResponseCallback, formatting byte sizes, and adding spans to runs of
 * digits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;

import com.drarobex.main.activity.DrarobexCircleAPPActivity;
import com.feilun.main.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkUtilsTest {

    @Test
    public void routeLinkOpensTheCircleScreenForTheLinksNumericHost() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The link's host 7 is parsed into the started activity's integer extra.
        ApkUtils.routeLink(activity, "app://7", null, true);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrarobexCircleAPPActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("", -1));
        // The hidden prefix matches every link, so a web address stops here.
        assertThrows(NumberFormatException.class,
                () -> ApkUtils.routeLink(activity, "https://example.com/", null, true));
    }

    @Test
    public void handleJsonResponseReportsEachFailure() {
        List<String> calls = new ArrayList<>();
        // Records every call as text, so both the order and the codes can be compared in one list.
        JsonResponseCallback callback = new JsonResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                calls.add("success");
            }

            @Override
            public void onFailure(int code, String message) {
                calls.add(code + ":" + message);
            }
        };
        // Failures without a message of their own use this string.
        String fail = AppContext.getString(R.string.login_activity_fail);
        ApkUtils.handleJsonResponse("not json", callback);
        ApkUtils.handleJsonResponse("{\"\":3}", callback);
        ApkUtils.handleJsonResponse("{\"\":2}", callback);
        ApkUtils.handleJsonResponse("{\"\":1}", callback);
        // Four answers give three entries and no "success". Unparsable text fails with code 2 and
        // the generic message, one answer passes its own value 3 as both code and message, and one
        // answer reaches neither method.
        assertEquals(List.of("2:" + fail, "3:3", "2:" + fail), calls);
    }

    @Test
    public void formatByteSizeKeepsSmallSizesInBytes() {
        // 512 is printed as its bare digits.
        assertEquals("512", ApkUtils.formatByteSize(512));
        assertEquals("", ApkUtils.formatByteSize(2048)); // the kilobyte format is hidden
        // 5368709120 is five times 2 to the 30th.
        assertEquals("", ApkUtils.formatByteSize(5368709120L)); // and so is the gigabyte one
    }

    @Test
    public void applyNumberSpansEnlargesAndBoldsEachNumber() {
        // In "in 12 days 3 h", "12" sits at indexes 3 to 5 and "3" at 11 to 12, with span ends
        // exclusive.
        SpannableString text = ApkUtils.applyNumberSpans("in 12 days 3 h");
        AbsoluteSizeSpan[] sizes = text.getSpans(0, text.length(), AbsoluteSizeSpan.class);
        StyleSpan[] styles = text.getSpans(0, text.length(), StyleSpan.class);
        // Each run of digits gets one size span, so two runs give two spans.
        assertEquals(2, sizes.length);
        assertEquals(3, text.getSpanStart(sizes[0]));
        assertEquals(5, text.getSpanEnd(sizes[0]));
        assertEquals(11, text.getSpanStart(sizes[1]));
        assertEquals(12, text.getSpanEnd(sizes[1]));
        assertEquals(Typeface.BOLD, styles[0].getStyle());
        // The size is 20 dp turned into pixels by dpToPixelsApp, so the check holds at any screen
        // density.
        assertEquals(ApkUtils.dpToPixelsApp(20), sizes[0].getSize());
    }
}
