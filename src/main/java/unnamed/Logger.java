/*
 * Static wrappers over android.util.Log, one per level. Most pass the message through
 * String.valueOf, so a null message logs as "null" instead of failing; overloads without a tag
 * share one fixed tag.
 */
package unnamed;

import android.util.Log;

/** The app's log, written to android.util.Log. */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d("", String.valueOf(message));
    }

    public static void log(String tag, String message) {
        // This log writes at verbose level, below debug.
        Log.v(tag, String.valueOf(message));
    }

    public static void log(Throwable throwable) {
        Log.w("", throwable);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w("", String.valueOf(message));
    }

    public static void error(Throwable throwable) {
        Log.e("", "", throwable);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
