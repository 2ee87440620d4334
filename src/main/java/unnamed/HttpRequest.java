/*
 * post builds the form from the caller's body plus the extra pairs, records the URL and hands run
 * to the shared pool, returning at once. run opens the connection, writes the form, reads a 200
 * answer and reports once to the listener. The extra pairs are read in post, so putParam must come
 * first; the listener field is read only when run ends.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.util.ArrayMap;

/**
 * An HTTP POST of a form body, run on a background thread. The listener hears the end on that
 * thread: status 0 on a failure, 5 with the body as a String on an answer of 200.
 */
public class HttpRequest extends HttpClient {

    /**
     * One pool serves every request, with threads from ApkUtils's factory named "http"; a cached
     * pool reuses idle threads and adds new ones as needed.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
            ApkUtils.newNamedThreadFactory("http", true));

    private LoadListener listener;
    /**
     * Pairs added after the caller's body; putting a key again replaces its earlier value.
     */
    private final Map<String, String> extraParams = new ArrayMap<>();

    public HttpRequest setCallback(LoadListener listener) {
        this.listener = listener;
        return this;
    }

    public void putParam(String key, String value) {
        extraParams.put(key, value);
    }

    public void post(String url, String body) {
        this.url = url;
        // Example: body "a=1" with extra b→2 sends "a=1&b=2", plus the token pair from
        // RequestParams.build while logged in; with no extras the body goes exactly as given and
        // no token is added.
        String form = extraParams.isEmpty() ? body : join(body, RequestParams.build(extraParams));
        EXECUTOR.execute(() -> run(url, form));
    }

    private static String join(String body, String more) {
        // A blank body, as ApkUtils.isBlank judges it, yields only the extras, so the form never
        // starts with '&'.
        return ApkUtils.isBlank(body) ? more : body + "&" + more;
    }

    private void run(String url, String form) {
        // The status stays 0 unless the answer is 200; data ends as the body String, the response
        // code as an Integer, or the Throwable.
        int status = STATUS_FAILED;
        Object data;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // A null form sends an empty body instead of failing.
                out.write(form == null ? new byte[0] : form.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                status = STATUS_SUCCESS;
                data = read(connection.getInputStream());
            } else {
                data = code;
            }
        } catch (Throwable e) {
            Logger.log(e);
            data = e;
        } finally {
            if (connection != null) {
                // Disconnect runs only after the body has been read in full or the failure caught.
                connection.disconnect();
            }
        }
        // A cancelled request or one with no listener ends silently; the callback runs on the pool
        // thread, so UI work must be posted by the listener.
        if (!cancelled && listener != null) {
            listener.onStateChanged(this, status, data);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        // Try-with-resources closes the response stream on success and on a read error.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
