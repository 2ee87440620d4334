/*
 * Wraps a non-blocking socket channel with the state an NIO loop and session code share. Callers
 * connect, poll isReady until finishConnect succeeds, register with a selector, then queue writes
 * for the loop to drain. Sessions attach to take ids from a per-connection counter and are found
 * by id when frames come back. Flags are volatile because the loop thread and other threads read
 * and set them.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One non-blocking socket: either the multiplexed, encrypted link to the proxy carrying many
 * sessions, or a flow's own direct link to its target.
 */
public class Connection {

    /** "No acknowledgment to send" for a queued write. */
    public static final long NO_SEQ = -1L;
    /** A frame of the proxy: a 4-byte length and at most 70000 bytes. */
    public static final int READ_BUFFER_SIZE = 4 + 70000;

    public interface OnClientCloseListener {
        void onClientClose(HostCache session);
    }

    /**
     * Opened non-blocking in the constructor, so connect returns at once and finishConnect must
     * complete it.
     */
    public final SocketChannel channel;
    /** Multiplexed and encrypted: the link to the proxy. */
    public final boolean proxied;
    public final String id;
    public volatile boolean closed;
    public volatile boolean finished;
    /** The handshake has been sent. */
    public volatile boolean established;
    /** The socket has connected. */
    public volatile boolean ready;
    public volatile boolean cancelled;
    /**
     * Copy-on-write so findSession can iterate while other threads attach or remove sessions.
     */
    public final CopyOnWriteArrayList<HostCache> sessions = new CopyOnWriteArrayList<>();
    public volatile SelectionKey key;
    /** The last session id handed out. */
    public final AtomicInteger portCounter = new AtomicInteger();
    public volatile OnClientCloseListener closeListener;
    public volatile long lastActive;

    private final Queue<WriteRequest> writeQueue = new ConcurrentLinkedQueue<>();
    /**
     * Starts at 0, so the first getSeq returns 1.
     */
    private final AtomicLong seq = new AtomicLong();
    private volatile byte[] sessionKey;
    private ByteBuffer readBuffer;

    public Connection(String id, boolean proxied) throws IOException {
        this.id = id;
        this.proxied = proxied;
        channel = SocketChannel.open();
        channel.configureBlocking(false);
    }

    public boolean isOpen() {
        return !closed && channel.isOpen();
    }

    public Socket getSocket() {
        return channel.socket();
    }

    /** The number of the next frame sent on this connection. */
    public long getSeq() {
        return seq.incrementAndGet();
    }

    /** How many bytes a frame from the proxy may take. */
    public int getWindow() {
        return READ_BUFFER_SIZE;
    }

    public void send(ByteBuffer buffer, long sequence, HostCache host) {
        // Only queues the write; the loop thread drains the queue through write, so this never
        // touches the socket.
        writeQueue.offer(new WriteRequest(buffer, host, sequence));
    }

    /** Keeps the connection's random secret: it goes in the handshake and keys every frame after. */
    public void setSessionKey(byte[] secret) {
        sessionKey = secret;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    /** Adds a session and gives it the next id. */
    public void attach(HostCache session) {
        // owner points at this connection's list, which ChannelScheduler.schedule later removes
        // the session from.
        session.localPort = (short) portCounter.incrementAndGet();
        session.owner = sessions;
        sessions.add(session);
    }

    public HostCache findSession(short sessionId) {
        // Linear scan; the first session with a matching id wins.
        for (HostCache session : sessions) {
            if (session.localPort == sessionId) {
                return session;
            }
        }
        return null;
    }

    public void connect(InetSocketAddress address) throws IOException {
        channel.connect(address);
    }

    public boolean isConnected() {
        return channel.isConnected();
    }

    /** Finishes a pending connect; true once connected. */
    public boolean isReady() throws IOException {
        // Once ready is set, finishConnect is never called again, so repeated calls are cheap and
        // return true.
        if (!ready && channel.finishConnect()) {
            ready = true;
        }
        return ready;
    }

    public void setOnClientCloseListener(OnClientCloseListener listener) {
        closeListener = listener;
    }

    public void touch(long time) {
        lastActive = time;
    }

    public SelectionKey register(Selector selector, int ops, Object attachment) throws IOException {
        return channel.register(selector, ops, attachment);
    }

    public Queue<WriteRequest> getWriteQueue() {
        return writeQueue;
    }

    public int write(ByteBuffer buffer) throws IOException {
        return channel.write(buffer);
    }

    /** The buffer frames from the proxy are read into; it is left as the last read left it. */
    public ByteBuffer getReadBuffer() {
        // Allocated on first use, so connections that never read frames never hold the 70004
        // bytes.
        if (readBuffer == null) {
            readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
        }
        return readBuffer;
    }

    public void resetReadState() {
        getReadBuffer().clear();
    }

    public void close() {
        // Flags are set before the key is cancelled and the channel closed, so other threads
        // checking closed stop using it as early as possible.
        closed = true;
        cancelled = true;
        // key is copied once because another thread may change the volatile field in between.
        SelectionKey selectionKey = key;
        if (selectionKey != null) {
            selectionKey.cancel();
        }
        try {
            channel.close();
        } catch (IOException e) {
            Logger.log(e);
        }
    }
}
