/*
 * Decides whether a host string is an IP literal or a name, and turns a name into one address
 * string through InetAddress.
 */
package unnamed;

import java.net.InetAddress;
import java.util.regex.Pattern;

/** Tells IP literals from host names and looks names up. */
public class HostResolver {

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    public static boolean isIpAddress(String host) {
        // Four dot-separated groups of one to three digits match without a range check, and any
        // string containing a colon counts as an IPv6 literal.
        return IPV4.matcher(host).matches() || host.indexOf(':') >= 0;
    }

    /** The host's first address, or null when it can't be looked up. */
    public static String resolve(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            // Any failure of the lookup, an unknown host included, ends here as null.
            return null;
        }
    }
}
