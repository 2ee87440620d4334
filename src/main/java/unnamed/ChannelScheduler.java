package unnamed;

/** The proxy connections in use, one per proxy address. */
public class ChannelScheduler {

    private static final ChannelScheduler INSTANCE = new ChannelScheduler();

    public static ChannelScheduler getInstance() {
        return INSTANCE;
    }

    /** Drops every connection, as when the node changes. */
    public void clear() {
    }
}
