/*
 * A single static lookup that reads the running app's package name from any Context.
 */
package unnamed;

import android.content.Context;

public class AppIdProvider {

    /** The application id, which is the package name the app is installed under. */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
