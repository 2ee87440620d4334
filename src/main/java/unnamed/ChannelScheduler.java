/*
 * Shares one table of proxy connections across the process, keyed by proxy address. Lookups drop
 * closed or finished entries and hand out only connections that have finished connecting. Ending a
 * session removes it from the global session map and from its connection's list, then may notify
 * the connection's listener.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The proxy connections in use, one per proxy address, and the end of the sessions on them. */
public class ChannelScheduler {

    private static final ChannelScheduler INSTANCE = new ChannelScheduler();

    /**
     * Concurrent map, because lookups, registrations and clears can come from different threads.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public static ChannelScheduler getInstance() {
        return INSTANCE;
    }

    /** The open connection kept under this key, or null; one still connecting is not handed on. */
    public Connection getConnection(String key) {
        Connection connection = connections.get(key);
        // The two-argument remove deletes the entry only if it still maps to this same connection,
        // so one registered meanwhile under the key is kept.
        if (connection != null && (connection.closed || connection.finished)) {
            connections.remove(key, connection);
            return null;
        }
        // A connection still connecting stays in the map but yields null, so the caller opens or
        // waits for another.
        return connection != null && connection.ready ? connection : null;
    }

    /** Keeps a connection for reuse under its key; closed ones are dropped. */
    public void register(String key, Connection connection) {
        // Closed entries under any key are swept before the put, which keeps dead connections from
        // piling up.
        connections.values().removeIf(c -> c.closed);
        connections.put(key, connection);
    }

    /**
     * Ends a session: it leaves the session map and its connection. When the client side ended it
     * and the proxy has not, the connection's close listener tells the proxy.
     */
    public void schedule(HostCache host) {
        // Leaving the global map first means a later packet with the same key no longer finds this
        // session.
        HostCache.release(host);
        // owner is the connection's session list set by attach; a session never attached has none.
        if (host.owner != null) {
            host.owner.remove(host);
        }
        Connection connection = host.connection;
        if (connection != null && connection.closeListener != null && !host.dirty
                && host.state != HostCache.SessionState.CLOSED) {
            connection.closeListener.onClientClose(host);
        }
    }

    /** Drops every connection, as when the node changes. */
    public void clear() {
        connections.clear();
    }
}
