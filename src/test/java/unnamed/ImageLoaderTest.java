/*
 * Tests ImageLoader against a local TestSupport.Server: a 200 answer with image bytes ends up as a
 * BitmapDrawable in the view, while a 404 leaves the placeholder in place.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.feilun.main.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * Image bytes that the 200 case serves.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private TestSupport.Server server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Waiting for the request proves the fetch started before a test looks at the view.
     */
    private ImageView load(int status, byte[] answer) throws Exception {
        server = new TestSupport.Server(status, answer);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.with(view).load("http://127.0.0.1:18080/icon.png").placeholder(R.drawable.circle_default).into(view);
        assertNotNull(server.nextRequest());
        return view;
    }

    @Test
    public void aFetchedPictureReplacesThePlaceholder() throws Exception {
        ImageView view = load(200, PNG);

        // Loading finishes off the main thread, so the looper is run until the bitmap shows.
        TestSupport.idleUntil(() -> view.getDrawable() instanceof BitmapDrawable);
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aFailedFetchKeepsThePlaceholder() throws Exception {
        ImageView view = load(404, new byte[0]);

        // A failure leaves no change to wait for, so the test sleeps a fixed time and idles the
        // looper before checking.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The drawable is non-null but not a bitmap, so it is the placeholder.
        assertTrue(view.getDrawable() != null && !(view.getDrawable() instanceof BitmapDrawable));
    }
}
