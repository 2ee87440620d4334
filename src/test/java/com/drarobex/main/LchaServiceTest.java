/*
 * Exercises LchaService's packet path end to end under Robolectric. Tests build raw IPv4 TCP and
 * UDP packets from the tunnel address and feed them to the service's pendingQueue as if they had
 * been read from the TUN. They then parse what the service puts on writeQueue as the packets it
 * would write back. Direct flows are checked against a loopback ServerSocket. Proxied flows are
 * checked against a loopback server that plays the proxy: it reads and writes length-prefixed
 * frames sealed with PacketCrypto, using the key that arrives in the first frame. Other tests fill
 * a server's accept queue to hold a connect pending, and cover the start/stop toggle, resets for
 * segments without a session and the node-list request made at start.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.BufferPool;
import unnamed.ConnectionRequest;
import unnamed.NodeManager;
import unnamed.PacketCrypto;
import unnamed.StringDecoder;

@RunWith(RobolectricTestRunner.class)
public class LchaServiceTest {

    /**
     * These are bits of the TCP header's flags byte; PSH_ACK is PSH (0x08) combined with ACK
     * (0x10).
     */
    private static final int FIN = 0x01, SYN = 0x02, RST = 0x04, ACK = 0x10, PSH_ACK = 0x18;
    private LchaService service;
    /**
     * The proxy connection's 16-byte key, taken from the first frame readFrame sees and then
     * reused for every later frame in the same test.
     */
    private byte[] key;

    @After
    public void tearDown() {
        // AppContext.vpnService is static, so a service left running by one test is stopped here
        // before the next test starts.
        if (AppContext.vpnService != null) {
            AppContext.vpnService.stop();
        }
    }

    private void start() {
        // Runs create and then onStartCommand with flags 0 and start id 1, and keeps the service
        // instance so tests can reach its queues.
        service = Robolectric.buildService(LchaService.class).create().startCommand(0, 1).get();
    }

    /** An IPv4 packet from the app's address: TCP (protocol 6) or UDP (17). */
    static ByteBuffer packet(int protocol, String dst, int dstPort, int srcPort, int flags, long seq, long ack,
            String data) throws Exception {
        byte[] body = data.getBytes(StandardCharsets.UTF_8);
        // The transport header is 20 bytes for TCP without options and 8 bytes for UDP.
        int header = protocol == 6 ? 20 : 8;
        ByteBuffer b = BufferPool.obtain();
        // IPv4 header: 0x45 is version 4 with a 20-byte header, followed by the total length, a
        // zero id and fragment field, TTL 64, the protocol, a zero checksum, and the source and
        // destination addresses, then the two ports that TCP and UDP share. For example, "ping"
        // over TCP gives a total length of 20 + 20 + 4 = 44.
        b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + header + body.length)).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0)
                .put(InetAddress.getByName(LchaService.ADDRESS).getAddress())
                .put(InetAddress.getByName(dst).getAddress())
                .putShort((short) srcPort).putShort((short) dstPort);
        if (protocol == 6) {
            // The sequence and ack numbers are cut to 32 bits, 0x50 sets a 20-byte data offset,
            // then come the flags, a 0xFFFF window, and a zero checksum and urgent pointer.
            b.putInt((int) seq).putInt((int) ack).put((byte) 0x50).put((byte) flags).putShort((short) -1).putInt(0);
        } else {
            // The UDP length covers the 8-byte header plus the payload, and the checksum is left
            // at 0.
            b.putShort((short) (8 + body.length)).putShort((short) 0);
        }
        // Flipping leaves exactly the packet's bytes readable.
        b.put(body).flip();
        return b;
    }

    private void send(ByteBuffer packet) throws Exception {
        // The parsed packet skips the TUN read and goes straight onto the service's input queue.
        service.pendingQueue.offer(ConnectionRequest.parse(packet));
    }

    private ConnectionRequest next() throws Exception {
        // Waits up to 5 seconds for the service's next outgoing packet; a null result fails the
        // test at the assertion below.
        ByteBuffer b = service.writeQueue.poll(5, TimeUnit.SECONDS);
        assertNotNull(b);
        b.flip();
        return ConnectionRequest.parse(b);
    }

    static String text(ConnectionRequest r) {
        // Reading moves the payload's position, so a second call on the same request returns an
        // empty string.
        byte[] bytes = new byte[r.payload.remaining()];
        r.payload.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in, int n) throws Exception {
        byte[] bytes = new byte[n];
        // readFully blocks until exactly n bytes arrive, so data split across several TCP reads is
        // still compared whole.
        new DataInputStream(in).readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void directTcpFlowReachesTheServerAndEndsOnFinAndRst() throws Exception {
        start();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            int port = server.getLocalPort();
            send(packet(6, "127.0.0.1", port, 40000, SYN, 100, 0, ""));
            // The SYN-ACK must acknowledge 100 + 1 = 101 and come from the server's port, as if
            // the server itself had answered.
            ConnectionRequest synAck = next();
            assertEquals(SYN | ACK, synAck.sourceHeader.flags);
            assertEquals(101, synAck.sourceHeader.ack);
            assertEquals(port, synAck.sourceHeader.srcPort);
            // The app's next ack is the service's initial sequence plus one for its SYN.
            long seq = synAck.sourceHeader.seq + 1;
            // This accept only succeeds because the service opened a real socket to the server in
            // response to the SYN.
            Socket peer = server.accept();
            send(packet(6, "127.0.0.1", port, 40000, ACK, 101, seq, ""));
            send(packet(6, "127.0.0.1", port, 40000, PSH_ACK, 101, seq, "ping"));
            assertEquals("ping", read(peer.getInputStream(), 4));
            // The acknowledgment covers the 4 bytes of "ping": 101 + 4 = 105.
            assertEquals(105, next().sourceHeader.ack);
            peer.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
            ConnectionRequest data = next();
            assertEquals(PSH_ACK, data.sourceHeader.flags);
            // The server's first data starts right after the service's SYN, at seq.
            assertEquals(seq, data.sourceHeader.seq);
            assertEquals("pong", text(data));
            // The server closes: a FIN reaches the app; its ACK ends the session, so more data is reset.
            peer.close();
            assertEquals(FIN | ACK, next().sourceHeader.flags);
            // The ack is seq + 5: the 4 bytes of "pong" plus one for the server's FIN.
            send(packet(6, "127.0.0.1", port, 40000, ACK, 105, seq + 5, ""));
            send(packet(6, "127.0.0.1", port, 40000, PSH_ACK, 105, seq + 5, "late"));
            // Once the session has ended, the late segment is answered with a bare RST.
            assertEquals(RST, next().sourceHeader.flags);
            // An RST from the app closes the direct socket.
            send(packet(6, "127.0.0.1", port, 40001, SYN, 7, 0, ""));
            long seq2 = next().sourceHeader.seq + 1;
            Socket peer2 = server.accept();
            send(packet(6, "127.0.0.1", port, 40001, ACK, 8, seq2, ""));
            send(packet(6, "127.0.0.1", port, 40001, RST, 8, seq2, ""));
            peer2.setSoTimeout(5000);
            // A read of -1 shows the server reached end of stream after the app's RST made the
            // service close its socket.
            assertEquals(-1, peer2.getInputStream().read());
        }
    }

    /** The proxy's side: the next frame's message. The first frame brings the connection's secret. */
    private DataInputStream readFrame(DataInputStream in) throws Exception {
        // A frame is a 4-byte length followed by that many bytes. The first frame of a connection
        // begins with the 16-byte key in the clear, and everything after the key is ciphertext.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        int at = 0;
        if (key == null) {
            key = Arrays.copyOf(frame, 16);
            at = 16;
        }
        ByteBuffer plain = ByteBuffer.allocate(70000);
        PacketCrypto.getInstance().decrypt(ByteBuffer.wrap(frame, at, frame.length - at), plain, key);
        // The message is read from index 0 to plain's limit, which assumes decrypt leaves that
        // limit at the end of the message.
        return new DataInputStream(new ByteArrayInputStream(plain.array(), 0, plain.limit()));
    }

    private void writeFrame(Socket peer, int sessionId, int type, byte[] body) throws Exception {
        // Message layout is a 2-byte session id, a 1-byte type, then the body. It is sealed with
        // the key taken by readFrame, so readFrame must run before any writeFrame.
        ByteBuffer message = ByteBuffer.allocate(3 + body.length).putShort((short) sessionId).put((byte) type).put(body);
        byte[] sealed = PacketCrypto.getInstance().encrypt(message.array(), key);
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        out.writeInt(sealed.length);
        out.write(sealed);
        out.flush();
    }

    private static InetAddress address(DataInputStream m) throws Exception {
        byte[] address = new byte[4];
        m.readFully(address);
        return InetAddress.getByAddress(address);
    }

    private static String rest(DataInputStream m) throws Exception {
        return new String(m.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Points the node manager at a loopback proxy, as the hidden node addresses can't be read. */
    private static InetSocketAddress useProxy(ServerSocket proxy) {
        NodeManager nodes = NodeManager.getInstance();
        // Connections go to the loopback proxy, and proxyAddressString is kept in step with the
        // new address.
        nodes.proxyAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getLocalPort());
        nodes.proxyAddressString = nodes.proxyAddress.toString();
        return nodes.proxyAddress;
    }

    @Test
    public void proxiedFlowSendsHandshakeDataContinueAndControlFrames() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            useProxy(proxy);
            start();
            // LchaService.fallbackDns is a static field; the handshake is expected to carry this
            // address as the target of the query sent to the tunnel's DNS server.
            LchaService.fallbackDns = InetAddress.getByName("192.0.2.53");
            // A query to the tunnel's DNS server opens the connection; the handshake sends it to fallbackDns.
            send(packet(17, LchaService.DNS_SERVER, 53, 5353, 0, 0, 0, "query"));
            Socket peer = proxy.accept();
            DataInputStream in = new DataInputStream(peer.getInputStream());
            DataInputStream m = readFrame(in);
            // The first frame uses session 0 and type 0 for the handshake; its two longs, string
            // and int are read past without checks, and the UDP flow's open message follows in the
            // same frame.
            assertEquals(0, m.readShort());
            assertEquals(0, m.readByte());
            m.readLong();
            m.readLong();
            m.readUTF();
            m.readInt();
            // The open message holds the flow's id, type 1 and a long, then a byte that is 1 here
            // and 2 for the TCP flow below, a byte of 1, the IPv4 target and port, and the first
            // datagram.
            int udpId = m.readShort();
            assertEquals(1, m.readByte());
            m.readLong();
            assertEquals(1, m.readByte());
            assertEquals(1, m.readByte());
            assertEquals(LchaService.fallbackDns, address(m));
            assertEquals(53, m.readShort());
            assertEquals("query", rest(m));
            // Type 2 from the proxy carries data for the session, and the service turns it into a
            // UDP packet to the app from the DNS server address to port 5353.
            writeFrame(peer, udpId, 2, "answer".getBytes(StandardCharsets.UTF_8));
            ConnectionRequest answer = next();
            assertTrue(answer.isUdp());
            assertEquals(LchaService.DNS_SERVER, answer.localAddress.getHostAddress());
            assertEquals(5353, answer.sourceHeader.destPort);
            assertEquals("answer", text(answer));

            // A TCP flow on the same connection: its first data, more data, the app's FIN.
            send(packet(6, "192.0.2.80", 80, 40000, SYN, 100, 0, ""));
            ConnectionRequest synAck = next();
            assertEquals(SYN | ACK, synAck.sourceHeader.flags);
            long seq = synAck.sourceHeader.seq + 1;
            send(packet(6, "192.0.2.80", 80, 40000, ACK, 101, seq, ""));
            send(packet(6, "192.0.2.80", 80, 40000, PSH_ACK, 101, seq, "GET"));
            // No frame follows the SYN; the TCP flow's open message reaches the proxy only
            // together with its first data, "GET".
            m = readFrame(in);
            int tcpId = m.readShort();
            assertEquals(1, m.readByte());
            m.readLong();
            assertEquals(2, m.readByte());
            assertEquals(1, m.readByte());
            assertEquals(InetAddress.getByName("192.0.2.80"), address(m));
            assertEquals(80, m.readShort());
            assertEquals("GET", rest(m));
            // The acknowledgment covers the 3 bytes of "GET": 101 + 3 = 104.
            assertEquals(104, next().sourceHeader.ack);
            send(packet(6, "192.0.2.80", 80, 40000, PSH_ACK, 104, seq, "more"));
            m = readFrame(in);
            // Later data on the same flow is a type 2 message with the same id and a long ahead of
            // the payload.
            assertEquals(tcpId, m.readShort());
            assertEquals(2, m.readByte());
            m.readLong();
            assertEquals("more", rest(m));
            // The acknowledgment covers the 4 bytes of "more": 104 + 4 = 108.
            assertEquals(108, next().sourceHeader.ack);
            writeFrame(peer, tcpId, 2, "page".getBytes(StandardCharsets.UTF_8));
            ConnectionRequest page = next();
            assertEquals(PSH_ACK, page.sourceHeader.flags);
            assertEquals("page", text(page));
            send(packet(6, "192.0.2.80", 80, 40000, FIN | ACK, 108, seq + 4, ""));
            // The app's FIN at sequence 108 is acknowledged at 109.
            assertEquals(109, next().sourceHeader.ack);
            m = readFrame(in);
            assertEquals(tcpId, m.readShort());
            // Type 3 reports the app's half-close to the proxy, followed here by the byte 1.
            assertEquals(3, m.readByte());
            m.readLong();
            assertEquals(1, m.readByte());
            // The proxy half-closes too: the app gets its FIN.
            writeFrame(peer, tcpId, 3, new byte[] {1});
            // The proxy's type 3 message reaches the app as a bare FIN with no ACK bit.
            assertEquals(FIN, next().sourceHeader.flags);
        }
    }

    /** Fills a loopback server's accept queue, so that the tunnel's connect to it stays pending. */
    private static List<Socket> fill(ServerSocket server) throws Exception {
        List<Socket> queued = new ArrayList<>();
        // Connects until an attempt times out after 300 ms; at that point the accept queue is
        // full, and any further connect, including the tunnel's, stays pending until the server
        // accepts.
        while (true) {
            Socket filler = new Socket();
            try {
                filler.connect(server.getLocalSocketAddress(), 300);
                queued.add(filler);
            } catch (SocketTimeoutException e) {
                // The attempt that timed out is closed, and the sockets already queued are
                // returned so they keep the queue full.
                filler.close();
                return queued;
            }
        }
    }

    /** Closes the fillers, accepts past them and returns the tunnel's socket. */
    private static Socket acceptPast(ServerSocket server, List<Socket> fillers) throws Exception {
        // The server sees each filler's local port as the peer port, which is how fillers are told
        // apart from the tunnel.
        List<Integer> ports = new ArrayList<>();
        for (Socket filler : fillers) {
            ports.add(filler.getLocalPort());
            filler.close();
        }
        // Both timeouts are 10 seconds, so a tunnel that never connects fails the test instead of
        // hanging.
        server.setSoTimeout(10000);
        while (true) {
            Socket peer = server.accept();
            peer.setSoTimeout(10000);
            // Closed fillers can still come out of the accept queue, so they are skipped.
            if (!ports.contains(peer.getPort())) {
                return peer;
            }
        }
    }

    @Test
    public void aDatagramSentWhileTheProxyIsConnectingKeepsTheConnectPending() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            useProxy(proxy);
            List<Socket> fillers = fill(proxy);
            start();
            // The first datagram starts the proxy connect, which stays pending behind the fillers.
            send(packet(17, "192.0.2.9", 9000, 5000, 0, 0, 0, "one"));
            // The pause lets the service begin connecting before the second datagram arrives.
            Thread.sleep(300);
            send(packet(17, "192.0.2.9", 9000, 5000, 0, 0, 0, "two"));
            Thread.sleep(300);
            DataInputStream in = new DataInputStream(acceptPast(proxy, fillers).getInputStream());
            // The first frame, which holds the handshake and the open message, is used only for
            // its key. The second frame must be type 2 data carrying "two", which shows the later
            // datagram was kept rather than lost.
            readFrame(in);
            DataInputStream m = readFrame(in);
            m.readShort();
            assertEquals(2, m.readByte());
            m.readLong();
            assertEquals("two", rest(m));
        }
    }

    @Test
    public void aDirectFlowConnectingWhileTheSelectorIsRebuiltConnectsAndCarriesData() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = server.getLocalPort();
            List<Socket> fillers = fill(server);
            start();
            // An idleLimit of 1, together with the wakeups below, drives the event loop through
            // selector rebuilds while the SYN's connect is still pending behind the fillers.
            service.eventLoop.idleLimit = 1;
            send(packet(6, "127.0.0.1", port, 40000, SYN, 100, 0, ""));
            for (int i = 0; i < 3; i++) {
                Thread.sleep(100);
                service.selector.wakeup();
            }
            Socket peer = acceptPast(server, fillers);
            // The SYN-ACK's seq gives the ack number the data segment needs.
            long seq = next().sourceHeader.seq + 1;
            send(packet(6, "127.0.0.1", port, 40000, PSH_ACK, 101, seq, "ping"));
            // The data must reach the server, which shows the connect started before the rebuilds
            // was still completed and tracked afterwards.
            assertEquals("ping", read(peer.getInputStream(), 4));
        }
    }

    @Test
    public void flowsOpenedWhileTheProxyIsConnectingGetOneSynAckEach() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            useProxy(proxy);
            List<Socket> queued = fill(proxy);
            start();
            send(packet(6, "192.0.2.80", 80, 40000, SYN, 100, 0, ""));
            send(packet(6, "192.0.2.80", 80, 40001, SYN, 200, 0, ""));
            // Both SYNs arrive while the proxy connect is still pending.
            Thread.sleep(300);
            // Accepts fillers and tunnel alike so the pending connect completes; the accepted
            // sockets are left open, and the loop ends when the proxy socket closes at the end of
            // the try block.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        proxy.accept();
                    }
                } catch (Exception ignored) {
                    // the proxy socket closed
                }
            });
            acceptor.start();
            Map<Integer, Integer> synAcks = new HashMap<>();
            // Polls until the queue stays empty: each wait is 8 seconds until both SYN-ACKs are
            // seen, then 2 seconds so that a duplicate SYN-ACK would still have time to appear.
            for (ByteBuffer b; (b = service.writeQueue.poll(synAcks.size() < 2 ? 8 : 2, TimeUnit.SECONDS)) != null; ) {
                b.flip();
                ConnectionRequest reply = ConnectionRequest.parse(b);
                if (reply.sourceHeader.flags == (SYN | ACK)) {
                    synAcks.merge(reply.sourceHeader.destPort, 1, Integer::sum);
                }
            }
            // Exactly one SYN-ACK per source port; a missing or repeated SYN-ACK changes this map.
            assertEquals(Map.of(40000, 1, 40001, 1), synAcks);
            for (Socket filler : queued) {
                filler.close();
            }
        }
    }

    @Test
    public void toggleConnectStartsAndStopsTheServiceAndTellsTheScreens() {
        Context app = RuntimeEnvironment.getApplication();
        AtomicInteger broadcasts = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter(StringDecoder.decode("", "")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.toggleConnect(activity);
        // Without VPN permission, toggleConnect asks for it by starting an activity for result
        // with request code 102.
        assertEquals(102, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // A null prepare result means permission is already granted, so the next toggle starts
        // LchaService directly.
        ShadowVpnService.setPrepareResult(null);
        AppContext.toggleConnect(activity);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(LchaService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the service is built from that intent by
        // hand.
        service = Robolectric.buildService(LchaService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppContext.isConnected() && AppContext.hasConnectStart);
        assertEquals(1, broadcasts.get());

        AppContext.toggleConnect(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppContext.isConnected());
        // Stopping goes through the service's own stopSelf, and the second broadcast reports the
        // disconnect.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(2, broadcasts.get());
    }

    @Test
    public void segmentsWithoutASessionAreReset() throws Exception {
        start();
        // An ACK with no session is reset with seq equal to the segment's ack, 900, and no ACK
        // bit.
        send(packet(6, "127.0.0.1", 9, 40000, ACK, 500, 900, ""));
        ConnectionRequest reset = next();
        assertEquals(RST, reset.sourceHeader.flags);
        assertEquals(900, reset.sourceHeader.seq);
        send(packet(6, "127.0.0.1", 9, 40001, FIN, 500, 0, ""));
        reset = next();
        // A segment without the ACK bit is reset with RST|ACK, acknowledging its sequence plus one
        // for the FIN: 500 + 1 = 501.
        assertEquals(RST | ACK, reset.sourceHeader.flags);
        assertEquals(501, reset.sourceHeader.ack);
    }

    @Test
    public void startRequestsTheNodeListWhenNoneIsKnown() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Counts any request on any path to loopback port 18080 and answers each one with an empty
        // JSON object.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            // Saves a user whose token sits under a key from StringDecoder and clears the node
            // list, so the service starts with a saved user but no nodes.
            ApiClient.getInstance().saveUser(new JSONObject().put(StringDecoder.decode("", ""), "token"));
            NodeManager.getInstance().nodeList = null;
            start();
            shadowOf(Looper.getMainLooper()).idle();
            // Polls every 20 ms for up to 5 seconds, because the request may arrive after start
            // has returned.
            for (long end = System.currentTimeMillis() + 5000; requests.get() == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            // Exactly one request: a missing or repeated node-list request both fail this check.
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
            // Logging out in finally keeps the saved user from leaking into later tests even when
            // the assertion fails.
            ApiClient.getInstance().logout();
        }
    }
}
