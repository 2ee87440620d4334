/*
 * Holds one flow's state and a process-wide concurrent map from flow key to flow. A flow built
 * with a connection attaches itself at once, taking a session id and pointing owner at that
 * connection's session list. The map's release removes an entry only if it still holds the same
 * object, so a replacement under the same key survives the old flow's cleanup.
 * ChannelScheduler.schedule and close both go through release.
 */
package unnamed;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/** One TCP or UDP flow of the TUN, and the map of the flows by their key. */
public class HostCache {

    /** The TUN side's state ({@link #state}) and what the proxy told ({@link #pendingState}). */
    public enum SessionState {
        SYN_SENT, CONNECTING, ESTABLISHED, HALF_CLOSED, CLOSING, CLOSE_WAIT, LAST_ACK, ACK_WAIT, RESET, CLOSED
    }

    /**
     * Shared by all threads; keys are whatever the caller builds per flow.
     */
    private static final Map<String, HostCache> SESSIONS = new ConcurrentHashMap<>();

    public final String key;
    /** The key, under the name the NIO loop logs it with. */
    public final String host;
    /** The first packet of the flow: the replies' headers are built from it. */
    public final ConnectionRequest request;
    /**
     * The same object as request.
     */
    public final ConnectionRequest ipHeader;
    public volatile SessionState state;
    public volatile SessionState pendingState;
    public Connection connection;
    /** The list of sessions of the connection this one is attached to. */
    public List<HostCache> owner;
    /** The flow goes straight to its target on a connection of its own, not through the proxy. */
    public volatile boolean direct;
    public volatile boolean handshakeSent;
    public boolean udp;
    public boolean tcp;
    /** The session's id on its connection. */
    public short localPort;
    /** The next sequence number of the segments sent to the TUN. */
    public long seq;
    /** The acknowledgment number sent to the TUN. */
    public long ackNumber;
    /** The last acknowledgment number the TUN side sent. */
    public long window;
    public int remotePort;
    public InetAddress remoteAddress;
    public String proxyKey;
    public BlockingQueue<ByteBuffer> outQueue;
    public boolean closeRequested;
    public boolean finSent;
    public volatile boolean waiting;
    /** The proxy has ended the session. */
    public volatile boolean dirty;

    /** A TCP flow opened by a SYN: our initial sequence number, the SYN's sequence number, the ACK to send, its ack. */
    public HostCache(String key, int isn, long peerSeq, long ackNumber, long ack,
            Connection connection, ConnectionRequest request) {
        // Runs the common constructor first, so the flow is attached before the TCP numbers are
        // set.
        this(key, connection, request, false);
        this.seq = isn;
        this.ackNumber = ackNumber;
        this.window = ack;
    }

    public HostCache(String key, Connection connection, ConnectionRequest request, boolean direct) {
        this.key = key;
        this.host = key;
        this.request = request;
        this.ipHeader = request;
        this.direct = direct;
        this.udp = request.isUdp();
        // Every flow that is not UDP counts as TCP.
        this.tcp = !udp;
        // Without a connection the flow is not attached, keeping id 0 and no owner.
        if (connection != null) {
            this.connection = connection;
            connection.attach(this);
        }
    }

    public static HostCache get(String key) {
        return SESSIONS.get(key);
    }

    public static void put(String key, HostCache session) {
        // Replaces any flow already under the key.
        SESSIONS.put(key, session);
    }

    public static void release(HostCache session) {
        // The two-argument remove leaves a different flow stored under the same key in place.
        SESSIONS.remove(session.key, session);
    }

    /** Forgets every flow, as when the tunnel stops. */
    public static void clear() {
        SESSIONS.clear();
    }

    /** Ends a direct flow: it leaves the map and its own connection is closed. */
    public void close() {
        // Leaves the map before its connection is closed, so a packet arriving in between no
        // longer finds this flow.
        release(this);
        if (connection != null) {
            connection.close();
        }
    }
}
