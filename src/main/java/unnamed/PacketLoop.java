package unnamed;

import android.util.Log;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

import unnamed.ConnectionRequest.RequestHeader;
import unnamed.HostCache.SessionState;

/**
 * Main packet processing loop for the VPN traffic.
 *
 * This thread:
 * - Takes connection requests from the TUN side
 * - Opens connections to the proxy or directly to the target
 * - Forwards data between the TUN side and the connections
 * - Answers with TCP control segments (SYN, FIN, RST, ACK)
 */
public class PacketLoop implements Runnable {
    /** Log tag for this class */
    public static final String TAG = "";

    /** Control flag for loop execution */
    public volatile boolean running = true;

    /** Random values handed to new sessions */
    public Random random = new Random();

    /** Queue for pending connection requests */
    public BlockingQueue<ConnectionRequest> pendingQueue;

    /** Queue of session events; the selector is woken after each one */
    public Queue<Command> sendQueue;

    /** Queue for outgoing TUN packets */
    public BlockingQueue<ByteBuffer> writeQueue;

    /** Reference to the VPN service */
    public LchaService service;

    /**
     * Creates a new packet processing loop.
     *
     * @param pendingQueue Queue of incoming connection requests
     * @param sendQueue Queue of session events
     * @param writeQueue Queue of packets to write to TUN
     * @param service Reference to the VPN service
     */
    public PacketLoop(BlockingQueue<ConnectionRequest> pendingQueue,
                     Queue<Command> sendQueue,
            BlockingQueue<ByteBuffer> writeQueue, LchaService service) {
        this.pendingQueue = pendingQueue;
        this.sendQueue = sendQueue;
        this.writeQueue = writeQueue;
        this.service = service;
    }

    /**
     * Sends a control packet to the proxy connection and updates the
     * session's proxy-side state.
     *
     * @param session The session state
     * @param loop The packet processing loop instance
     * @param control The control flag to send
     */
    public static void sendControl(HostCache session, PacketLoop loop, byte control) {
        if (session.state == SessionState.HALF_CLOSED
                || session.state == null || control == 2) {
            Connection connection = session.connection;
            if (!connection.closed && !session.direct && connection.established && session.handshakeSent && connection.isOpen() && !session.connection.getSocket().isOutputShutdown()) {
                if (DebugFlags.verbose && session.udp || DebugFlags.tracing && !session.udp) {
                    Logger.debug(TAG, session.key + StringDecoder.decode("", "") + session.localPort + StringDecoder.decode("", "") + control);
                }
                PacketEncoder pkt = new PacketEncoder();
                pkt.sessionId = session.localPort;
                pkt.type = control;
                pkt.seq = session.connection.getSeq();
                pkt.key = session.connection.getSessionKey();
                ByteBuffer content;
                try {
                    content = pkt.encode();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                session.connection.send(content, Connection.NO_SEQ, null);
                if (!session.connection.closed) {
                    loop.enqueueEvent(session, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                } else {
                    loop.enqueueEvent(session, SelectionKey.OP_WRITE);
                }
                if (control == 3) {
                    session.state = SessionState.CLOSED;
                } else if (control == 1) {
                    session.state = SessionState.CLOSE_WAIT;
                } else if (control == 2) {
                    session.state = SessionState.LAST_ACK;
                }
            }
        }
    }

    /**
     * Queues a packet with flag 4 for the TUN side and releases the session.
     *
     * @param stream Output queue for TUN packets
     * @param session The session state
     * @param data Buffer for the packet
     */
    public static void sendReset(BlockingQueue<ByteBuffer> stream, HostCache session, ByteBuffer data) {
        queueSend(stream, session, (byte) 4, data, 0);
        HostCache.release(session);
    }

    /**
     * Queues a packet with flag 4 and closes or schedules the session.
     *
     * @param stream Output queue for TUN packets
     * @param session The session state
     * @param data Buffer for the packet
     */
    public static void sendAndRelease(BlockingQueue<ByteBuffer> stream,
            HostCache session, ByteBuffer data) {
        queueSend(stream, session, (byte) 4, data, 0);
        if (session.direct) {
            session.close();
        } else {
            ChannelScheduler.getInstance().schedule(session);
        }
    }

    /**
     * Queues a packet for sending to the TUN device.
     *
     * @param stream Output queue for packets
     * @param session Session state
     * @param control TCP control flags
     * @param data Packet data buffer
     * @param size Size of payload data
     */
    public static void queueSend(BlockingQueue<ByteBuffer> stream,
            HostCache session, byte control, ByteBuffer data, int size) {
        enqueueFrame(stream, session, 0L, control, data, size);
    }

    /**
     * Writes the headers into the buffer, queues it and advances the
     * session's sequence number by the SYN, FIN and payload lengths.
     *
     * @param stream Output queue for packets
     * @param session Session state
     * @param ack Acknowledgment number, or 0 to use the session's
     * @param control TCP control flags
     * @param data Packet data buffer
     * @param size Size of payload data
     */
    public static void enqueueFrame(BlockingQueue<ByteBuffer> stream,
            HostCache session, long ack, byte control, ByteBuffer data, int size) {
        ConnectionRequest request = session.request;
        request.writeHeader(data, control, session.seq, ack == 0 ? session.ackNumber : ack, size);
        data.position((request.ipv6 ? 60 : 40) + size);
        if (!stream.offer(data)) {
            Logger.debug("", StringDecoder.decode("", ""));
        }
        if ((control & 2) != 0) {
            ++session.seq;
        }
        if ((control & 1) != 0) {
            ++session.seq;
        }
        if ((control & 0x10) != 0) {
            session.seq += size;
        }
    }

    /**
     * Writes the shorter header form into the buffer and queues it.
     *
     * @param stream Output queue for packets
     * @param session Session state
     * @param data Packet data buffer
     * @param size Size of payload data
     */
    public static void enqueueRaw(BlockingQueue<ByteBuffer> stream,
            HostCache session, ByteBuffer data, int size) {
        ConnectionRequest request = session.request;
        request.writeUdpHeader(data, size);
        data.position((session.request.ipv6 ? 48 : 28) + size);
        stream.offer(data);
    }

    /**
     * Releases the buffer and closes or schedules the session.
     *
     * @param session The session state
     * @param data Buffer to release
     */
    public final void finishBuffer(HostCache session, ByteBuffer data) {
        BufferPool.release(data);
        if (session.direct) {
            session.close();
        } else {
            ChannelScheduler.getInstance().schedule(session);
        }
    }


    /**
     * Sends data through the session's connection.
     * Packet type depends on the connection state:
     * - Connection not yet established: handshake with user ID, token and the first data packet
     * - First data of the session: data packet with the target address
     * - Otherwise: continuation packet
     * A direct session sends a plain copy of the data.
     *
     * @param session The session state
     * @param sequence Sequence number
     * @param data Data to send
     */
    public final void sendData(HostCache session, long sequence, ByteBuffer data) {
        if (!session.direct) {
            Packet packet;
            DataPacket dataPacket;
            if (!session.connection.established) {
                session.connection.established = true;
                HandshakePacket handshakePacket = new HandshakePacket();
                packet = handshakePacket;
                handshakePacket.userId = ApiClient.getInstance().getTodayStartMillis();
                handshakePacket.token = ApiClient.getInstance().getToken();
                session.connection.setSessionKey(ApkUtils.newRandomBytes());

                packet.seq = session.connection.getSeq();
                handshakePacket.window = session.connection.getWindow();

                dataPacket = new DataPacket();
                dataPacket.port = session.localPort;
                dataPacket.seq = session.connection.getSeq();
                if (session.remotePort == 53 && !session.request.customDns) {
                    dataPacket.addr.family = (byte) (LchaService.fallbackDns instanceof Inet4Address ? 1 : 2);
                    dataPacket.addr.address = LchaService.fallbackDns;
                } else {
                    dataPacket.addr.family = (byte) (session.remoteAddress instanceof Inet4Address ? 1 : 2);
                    dataPacket.addr.address = session.remoteAddress;
                }


                dataPacket.addr.protocol = (byte) (session.request.isUdp() ? 1 : 2);
                dataPacket.addr.port = session.remotePort;
                dataPacket.payload = data;
                handshakePacket.data = dataPacket;
                session.handshakeSent = true;

            } else if (!session.handshakeSent) {
                dataPacket = new DataPacket();
                packet = dataPacket;
                dataPacket.port = session.localPort;
                packet.seq = session.connection.getSeq();
                dataPacket.addr.protocol = (byte) (session.request.isUdp() ? 1 : 2);
                int port = session.remotePort;
                if (port == 53 && !session.request.customDns) {
                    dataPacket.addr.family = (byte) (LchaService.fallbackDns instanceof Inet4Address ? 1 : 2);
                    dataPacket.addr.address = LchaService.fallbackDns;
                } else {
                    dataPacket.addr.family = (byte) (session.remoteAddress instanceof Inet4Address ? 1 : 2);
                    dataPacket.addr.address = session.remoteAddress;
                }
                dataPacket.addr.port = port;
                packet.payload = data;
                session.handshakeSent = true;
            } else {
                ContinuePacket continuePacket = new ContinuePacket();
                packet = continuePacket;
                continuePacket.port = session.localPort;
                packet.seq = session.connection.getSeq();
                packet.payload = data;
            }

            ByteBuffer encodedPacket;
            packet.key = session.connection.getSessionKey();
            try {
                encodedPacket = packet.encode();
            } catch (Exception e) {
                e.printStackTrace();
                if (session.udp) {
                    sendReset(writeQueue, session, BufferPool.obtain());
                }
                return;
            }
            session.connection.send(encodedPacket, sequence, session);

        } else {
            ByteBuffer copyBuffer = BufferPool.obtain();
            copyBuffer.put(data);
            copyBuffer.flip();
            session.connection.send(copyBuffer, sequence, session);
        }
    }

    /**
     * Gets the selector from the VPN service.
     */
    public final Selector getSelector() {
        return service.getSelector();
    }

    /**
     * Handles a request without a session.
     * A SYN creates the session and its connection and answers with SYN+ACK;
     * any other segment is answered with a reset unless it is a reset itself.
     *
     * @param key Unique identifier for this connection
     * @param socketAddress Target socket address
     * @param request Connection request information
     * @param reqHeader Request header with TCP information
     * @param data Buffer for building responses
     * @throws IOException If connection fails
     */
    public final void handleConnect(String key, InetSocketAddress socketAddress,
            ConnectionRequest request, RequestHeader reqHeader, ByteBuffer data)
            throws IOException {
        String proxyKey = key;
        request.prepare();
        if (reqHeader.isSyn()) {
            if (DebugFlags.verbose) {
                Logger.debug(TAG, key + StringDecoder.decode("", ""));
            }

            Connection connection = null;
            if (!request.isDirect()) {
                proxyKey = NodeManager.getInstance().getProxyAddressString();
                connection =
                        ChannelScheduler.getInstance().getConnection(proxyKey);
            }
            HostCache session = new HostCache(key, random.nextInt(32768),
                    reqHeader.seq, reqHeader.seq + 1, reqHeader.ack, connection, request);

            session.direct = request.isDirect();
            session.remoteAddress = request.remoteAddress;
            session.remotePort = reqHeader.destPort;
            session.proxyKey = proxyKey;
            session.outQueue = writeQueue;
            HostCache.put(key, session);


            if (connection != null) {
                if (DebugFlags.verbose) {
                    Logger.debug(TAG, key + StringDecoder.decode("", "")
                            + session.localPort + StringDecoder.decode("", "") + session.localPort);
                }
                session.state = SessionState.SYN_SENT;
                queueSend(writeQueue, session, (byte) 18, data, 0);
            } else {
                if (DebugFlags.verbose) {
                    Logger.debug(TAG, key + StringDecoder.decode("", "") + session.localPort
                            + StringDecoder.decode("", ""));
                }

                connection = new Connection(proxyKey, !request.isDirect());
                session.connection = connection;
                session.connection.attach(session);
                session.localPort = (short) connection.portCounter.get();
                service.protect(connection.channel.socket());

                try {
                    connection.connect(socketAddress);
                    ChannelScheduler.getInstance().register(session.proxyKey, session.connection);
                    if (!connection.isConnected()) {
                        session.state = SessionState.CONNECTING;
                        enqueueEvent(session, SelectionKey.OP_CONNECT);
                        BufferPool.release(data);
                        return;
                    } else {
                        session.state = SessionState.SYN_SENT;
                        if (DebugFlags.verbose) {
                            Logger.debug(TAG, key + StringDecoder.decode("", "") + session.localPort
                                    + StringDecoder.decode("", ""));
                        }
                        enqueueEvent(session, SelectionKey.OP_READ);
                        queueSend(writeQueue, session, (byte) 18, data, 0);
                    }
                } catch (Throwable e) {
                    if (DebugFlags.verbose) {
                        Logger.error(TAG, StringDecoder.decode("", "")
                                + session.localPort + StringDecoder.decode("", "") + key, e);
                    }
                    NioEventLoop.closeSession(session.connection, writeQueue);
                    BufferPool.release(data);
                }
            }
        } else {
            if (reqHeader.isAck()) {
                Logger.debug(TAG, key
                        + StringDecoder.decode("", "") + reqHeader.flags
                        + StringDecoder.decode("", "") + reqHeader.seq
                        + StringDecoder.decode("", "") + reqHeader.ack);
                request.writeHeader(data, (byte) 4, reqHeader.ack, 0L, 0);
            } else if (!reqHeader.isRst()) {
                Logger.debug(TAG, key
                        + StringDecoder.decode("", "") + reqHeader.flags
                        + StringDecoder.decode("", "") + reqHeader.seq
                        + StringDecoder.decode("", "") + reqHeader.ack);
                request.writeHeader(data, (byte) 20, 0L, reqHeader.seq + 1, 0);
            } else {
                BufferPool.release(data);
                return;
            }
            writeQueue.offer(data);
        }
    }

    /**
     * Handles client close events by sending control flag 2 for the closed session.
     *
     * @param session Session state
     * @param closedSession Session reported by the connection
     */
    public final void handleClientClose(HostCache session,
            HostCache closedSession) {
        Log.e(TAG,
                StringDecoder.decode("", "")
                        + session.localPort
                        + StringDecoder.decode("", ""));
        sendControl(closedSession, this, (byte) 2);
    }

    /**
     * Handles an ACK segment from the TUN side.
     * Advances the session state and forwards any payload to the connection.
     *
     * @param session Session state
     * @param requestHeader Current request header
     * @param payload Payload of the segment
     * @param data Buffer for responses
     */
    public final void handleRead(HostCache session,
            RequestHeader requestHeader, ByteBuffer payload, ByteBuffer data) {
        int length = payload.limit() - payload.position();
        if (session.state == SessionState.SYN_SENT) {
            session.state = SessionState.ESTABLISHED;
            if (DebugFlags.verbose) {
                Logger.debug(TAG, session.key + StringDecoder.decode("", "") + session.localPort
                        + StringDecoder.decode("", ""));
            }
            session.closeRequested = true;
        } else {

            if (session.state == SessionState.CLOSED) {
                if (DebugFlags.verbose) {
                    Logger.debug(TAG, session.key + StringDecoder.decode("", "") + session.localPort
                            + StringDecoder.decode("", ""));
                }
                finishBuffer(session, data);
                return;
            }
            if (session.state == SessionState.CLOSING) {
                session.state = SessionState.CLOSE_WAIT;
                if (DebugFlags.verbose) {
                    Logger.debug(TAG, session.key + StringDecoder.decode("", "") + session.localPort
                            + StringDecoder.decode("", ""));
                }
                BufferPool.release(data);
                return;
            }
        }
        if (length == 0) {
            if (DebugFlags.verbose) {
                Logger.debug(TAG,
                        session.key + StringDecoder.decode("", "") + session.localPort
                                + StringDecoder.decode("", ""));
            }
            BufferPool.release(data);
        } else {
            if (DebugFlags.verbose) {
                Logger.debug(TAG,
                        session.key + StringDecoder.decode("", "")
                                + session.localPort + StringDecoder.decode("", "")
                                + length + StringDecoder.decode("", "")
                                + requestHeader.seq);
            }
            sendData(session, requestHeader.seq + length, payload);
            if (!session.direct
                    && session.connection.closeListener == null) {
                session.connection.setOnClientCloseListener(closedSession -> handleClientClose(session, closedSession));
            }
            if (session.connection.closed) {
                enqueueEvent(session, SelectionKey.OP_WRITE);
            } else {
                enqueueEvent(session, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            }
            session.window = requestHeader.ack;
            BufferPool.release(data);
        }
    }

    /**
     * Handles a SYN for a session that already exists.
     *
     * @param session Session state
     * @param hdr Request header
     * @param data Buffer for response
     */
    public final void handleSyn(HostCache session,
            RequestHeader hdr, ByteBuffer data) {
        if (session.state == SessionState.CONNECTING) {
            if (DebugFlags.verbose) {
                Logger.debug(TAG,
                        session.key + StringDecoder.decode("", "") + session.localPort
                                + StringDecoder.decode("", ""));
            }
            session.ackNumber = hdr.seq + 1;
            BufferPool.release(data);
        } else {
            if (DebugFlags.verbose) {
                Logger.debug(TAG, session.key + StringDecoder.decode("", "") + session.localPort
                        + StringDecoder.decode("", ""));
            }
            sendAndRelease(writeQueue, session, data);
        }
    }

    /**
     * Handles a FIN segment from the TUN side.
     * Acknowledges it and moves the session towards closing.
     *
     * @param session Session state
     * @param requestHeader Request header
     * @param data Buffer for response
     */
    public final void handleFin(HostCache session,
            RequestHeader requestHeader, ByteBuffer data) {
        session.ackNumber = requestHeader.seq + 1;
        session.window = requestHeader.ack;
        SessionState phase = session.state;
        if (phase == SessionState.CLOSE_WAIT || phase == SessionState.CLOSING && requestHeader.isAck()) {
            if (DebugFlags.verbose) {
                Logger.debug(TAG, session.key + StringDecoder.decode("", "") + session.localPort
                        + StringDecoder.decode("", ""));
            }
            queueSend(writeQueue, session, (byte) 16, data, 0);
            session.finSent = true;
            sendControl(session, this, (byte) 3);
            if (session.direct) {
                session.close();
            } else {
                ChannelScheduler.getInstance().schedule(session);
            }
        } else {

            if (session.closeRequested) {
                if (DebugFlags.verbose) {
                    Logger.debug(TAG, session.key + StringDecoder.decode("", "") + session.localPort
                            + StringDecoder.decode("", ""));
                }
                session.state = SessionState.HALF_CLOSED;
                queueSend(writeQueue, session, (byte) 16, data, 0);
                sendControl(session, this, (byte) 1);
            } else if (session.state != SessionState.CLOSED) {
                if (DebugFlags.verbose) {
                    Logger.debug(TAG, session.key + StringDecoder.decode("", "") + session.localPort
                            + StringDecoder.decode("", ""));
                }
                session.state = SessionState.CLOSED;
                queueSend(writeQueue, session, (byte) 17, data, 0);
            }
        }
    }


    /**
     * Adds an event to the command queue and wakes the selector.
     *
     * @param session Session state
     * @param interestOps Interest ops to add to the session's connection
     */
    public void enqueueEvent(HostCache session, int interestOps) {
        Command command = Command.Pool.obtain();
        command.session = session;
        command.events = interestOps;
        sendQueue.offer(command);
        getSelector().wakeup();
    }

    /**
     * Main packet processing loop.
     * Runs until stopped and the pending queue is empty.
     */
    @Override
    public void run() {
        Log.i(TAG, StringDecoder.decode("", ""));
        while (running || pendingQueue.size() > 0) {
            try {
                ConnectionRequest request = pendingQueue.take();
                ByteBuffer reqBuffer = request.payload;
                request.payload = null;

                RequestHeader reqHeader = request.sourceHeader;
                String key = request.remoteAddress.getHostAddress() + StringDecoder.decode("", "")
                        + (request.isUdp() ? request.sourceHeader.srcPort : request.destHeader.srcPort)
                        + StringDecoder.decode("", "")
                        + (request.isUdp() ? request.sourceHeader.destPort : request.destHeader.destPort)
                        + ((request.isUdp() ? 1 : 0) ^ 1) + (!request.isDirect() ? 1 : 0);
                boolean found = false;
                boolean sent = false;
                HostCache session = HostCache.get(key);

                if (!request.isDirect() && request.isProxied()) {
                    if (session == null) {

                        if (DebugFlags.tracing)
                            Logger.debug(TAG, key + StringDecoder.decode("", ""));

                        Connection connection = ChannelScheduler.getInstance().getConnection(NodeManager.getInstance().getProxyAddressString());
                        if (connection == null) {
                            connection = new Connection(NodeManager
                                    .getInstance().getProxyAddressString(), !request.isDirect());
                            service.protect(connection.channel.socket());
                            connection.connect(NodeManager.getInstance().getProxyAddress());
                            if (DebugFlags.tracing)
                                Logger.debug(TAG, key + StringDecoder.decode("", ""));
                        } else {
                            found = true;
                        }
                        session = new HostCache(key, connection, request, request.isDirect());

                        session.remotePort = request.destHeader.srcPort;
                        session.remoteAddress = request.remoteAddress;
                        session.proxyKey = request.isDirect() ? key : NodeManager.getInstance().getProxyAddressString();
                        session.udp = request.isUdp();
                        session.outQueue = writeQueue;

                        HostCache.put(key, session);
                        request.prepare();

                        if (!found) {
                            sendData(session, Connection.NO_SEQ, reqBuffer);
                            if (DebugFlags.tracing)
                                Logger.debug(TAG, key + StringDecoder.decode("", ""));

                            enqueueEvent(session, SelectionKey.OP_CONNECT);
                            ChannelScheduler.getInstance().register(session.proxyKey, session.connection);
                        }
                        // a new connection already carried the data above
                        sent = !found;
                    }
                    if (!sent) {

                        sendData(session, Connection.NO_SEQ, reqBuffer);
                        if (DebugFlags.tracing) {
                            Logger.debug(TAG, key + StringDecoder.decode("", ""));
                        }
                        enqueueEvent(session, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    }

                } else {

                    ByteBuffer buffer = BufferPool.obtain();
                    if (session == null) {
                        InetSocketAddress target = request.isDirect()
                                ? new InetSocketAddress(request.remoteAddress, reqHeader.destPort) : NodeManager.getInstance().getProxyAddress();
                        handleConnect(key, target, request, reqHeader, buffer);
                    } else if (reqHeader.isSyn()) {
                        handleSyn(session, reqHeader, buffer);
                    } else if (reqHeader.isRst()) {
                        if (DebugFlags.verbose) {
                            Logger.debug(TAG, session.key + StringDecoder.decode("", "") + session.localPort
                                    + StringDecoder.decode("", ""));
                        }
                        finishBuffer(session, buffer);
                    } else if (reqHeader.isFin()) {
                        handleFin(session, reqHeader, buffer);
                    } else if (reqHeader.isAck()) {
                        handleRead(session, reqHeader, reqBuffer, buffer);
                    }
                }
                BufferPool.release(reqBuffer);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
