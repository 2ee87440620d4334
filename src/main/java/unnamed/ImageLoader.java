/*
 * with creates a fresh builder on each call; load and placeholder set its fields and into starts
 * the work. The view's tag under R.id.image_loader_url records the latest URL, and the UI-thread
 * step compares it before setting the picture. Fetches run on BackgroundExecutor, results go back
 * through AppContext.runOnUiThread, and nothing is cached, so each into fetches again.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.feilun.main.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image from a URL into an ImageView: the placeholder shows at once, the picture is
 * fetched over HTTP on a background thread and replaces it on the UI thread. When the fetch fails
 * the placeholder stays. A view that was handed another URL meanwhile keeps its newer one.
 */
public class ImageLoader {

    private final Context context;
    private String url;
    /**
     * Zero means no placeholder: into then leaves the view's current image until the picture
     * arrives.
     */
    private int placeholder;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public static ImageLoader with(View view) {
        return new ImageLoader(view.getContext());
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public ImageLoader placeholder(int resId) {
        this.placeholder = resId;
        return this;
    }

    public void into(ImageView view) {
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
        // Captured so a later load on the same builder cannot change which URL this fetch belongs
        // to.
        final String source = url;
        // Set before the fetch starts; a newer into on the same view overwrites it. Example: into
        // with A, then with B; if A arrives last, the tag reads B and A is dropped.
        view.setTag(R.id.image_loader_url, source);
        BackgroundExecutor.getExecutor().execute(() -> {
            Bitmap bitmap = fetch(source);
            if (bitmap != null) {
                AppContext.runOnUiThread(() -> {
                    // Checked on the UI thread, where tags are set, so no other into can change
                    // the tag between this comparison and the set.
                    if (source.equals(view.getTag(R.id.image_loader_url))) {
                        view.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String source) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                // decodeStream gives null for data it cannot decode, which, like a thrown error,
                // leaves the placeholder showing.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Throwable e) {
            Logger.log(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
