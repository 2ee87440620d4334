/*
 * Gives Robolectric tests a fresh app state and a fake backend. reset() clears static singletons
 * and flags, click() and nextStarted() drive an activity and read what it launched, and
 * idleUntil() pumps the main looper while other threads finish. Server records each request into a
 * queue that nextRequest() drains; stop() must run before the next Server can take the port.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarobex.main.fragment.CircleFragment;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Resets the app's process-wide state between tests, and serves the API on the loopback port. */
public class TestSupport {

    /** Robolectric keeps static fields from test to test: the singletons start afresh. */
    public static void reset() throws Exception {
        // Both classes need a static field named instance, or getDeclaredField throws and reset()
        // fails.
        for (Class<?> type : new Class<?>[]{ApiClient.class, FavoriteStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        NodeManager.instance = null;
        // A new map replaces the old one instead of clearing it.
        NodeManager.regionMap = new ConcurrentHashMap();
        CircleFragment.initialized = false;
        ApkUtils.lastThrottleTime = 0;
    }

    /** Clicks a view of the activity; clicks closer than 500 ms are dropped, so the throttle is reset. */
    public static void click(android.app.Activity activity, int id) {
        ApkUtils.lastThrottleTime = 0;
        activity.findViewById(id).performClick();
    }

    /** The class name of the next activity the activity started, or null. */
    public static String nextStarted(android.app.Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric removes the intent it returns, so each call yields the next one.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Runs the UI thread's tasks until the condition holds, for at most five seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // On timeout the method returns quietly, so the caller must check the condition itself.
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The pause gives the server thread and other background work time to run before the
            // next idle.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
    }

    /** An HTTP server on 127.0.0.1:18080 answering every request with one status and body. */
    public static class Server {
        /**
         * Unbounded and in arrival order.
         */
        public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        private final HttpServer server;

        public Server(int status, byte[] answer) throws Exception {
            server = bind();
            server.createContext("/", exchange -> {
                // The body is read before answering, so a GET is stored as "/path " with a
                // trailing space.
                requests.add(exchange.getRequestURI().getPath() + " " + read(exchange.getRequestBody()));
                // A length of 0 makes HttpServer send a chunked reply, so an empty answer still
                // ends cleanly.
                exchange.sendResponseHeaders(status, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            server.start();
        }

        /** Binds the port, waiting while another test run holds it. */
        private static HttpServer bind() throws Exception {
            for (int attempt = 0; ; attempt++) {
                try {
                    return HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
                } catch (java.net.BindException e) {
                    // 101 tries 100 ms apart give about ten seconds before the BindException is
                    // rethrown.
                    if (attempt == 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        }

        public Server(String answer) throws Exception {
            this(200, answer.getBytes(StandardCharsets.UTF_8));
        }

        /** The next request as "path body", or null after five seconds. */
        public String nextRequest() throws InterruptedException {
            return requests.poll(5, TimeUnit.SECONDS);
        }

        public void stop() {
            // The delay of 0 releases the port at once for the next Server.
            server.stop(0);
        }

        private static String read(InputStream in) throws java.io.IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
