/*
 * Process-wide mutable switches read by other code; all start false or null.
 */
package unnamed;

/** Switches for debugging: extra logging, a fixed proxy host, IPv6 proxies. All off in a release. */
public class DebugFlags {
    public static boolean verbose = false;
    public static boolean tracing = false;
    public static boolean overrideProxy = false;
    public static String overrideHost = null;
    public static boolean ipv6Enabled = false;
}
