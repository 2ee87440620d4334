/*
 * Returns true on API level 21 (Lollipop) and later.
 */
package unnamed;

import android.os.Build;

/** Whether this device's WebView handles its own back history. */
public class DeviceChecker {

    public static boolean isCompatible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
