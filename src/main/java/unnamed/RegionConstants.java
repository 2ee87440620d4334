package unnamed;

/** Region ids with a meaning of their own in the node list. */
public class RegionConstants {
    /** The region used when none is chosen and no node is known yet. */
    public static final int DEFAULT_REGION = 1;
    /** The region for a device with a custom configuration. */
    public static final int CUSTOM_REGION = 2;
    /** A region that is never chosen automatically. */
    public static final int HIDDEN_REGION = 3;
    /** A region in which the browser rewrites one host to another. */
    public static final int HOST_REWRITE_REGION = 4;
}
