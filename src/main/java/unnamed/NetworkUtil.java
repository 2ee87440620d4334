/*
 * Asks ConnectivityManager for the active network and returns its type only while it is connected;
 * a missing service, no active network or a network still connecting all give -1.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The type of the active network, as ConnectivityManager numbers it; -1 when there is none. */
public class NetworkUtil {

    public static int getNetworkType(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
