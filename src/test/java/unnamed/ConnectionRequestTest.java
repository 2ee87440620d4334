/*
 * Tests ConnectionRequest, which parses raw IPv4 or IPv6 packets into TCP or UDP headers plus a
 * payload and writes the headers of reply packets. The helpers build packets byte by byte, so
 * header lengths, options and trailing padding can be chosen exactly. sum() recomputes the
 * Internet checksum, so the headers that writeHeader and writeUdpHeader produce are checked on
 * their own rather than by the parser.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionRequestTest {

    /**
     * Writes a 20-byte IPv4 header: 0x45 means version 4 with five 32-bit header words, TTL is 64
     * and the checksum is zero. Total length is 20 + l4Length without the padding, so a parser
     * that honours the length field ignores the extra bytes. The buffer comes back positioned at
     * byte 20 for the caller to append the transport header.
     */
    private static ByteBuffer ipv4(int protocol, String dst, int l4Length, int padding) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(20 + l4Length + padding);
        b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + l4Length)).putInt(0).put((byte) 64)
                .put((byte) protocol).putShort((short) 0).put(new byte[] {10, 0, 0, 2})
                .put(InetAddress.getByName(dst).getAddress());
        return b;
    }

    /**
     * Builds an IPv6 SYN to port 443 with a payload length of 32 plus the payload. TCP byte 0x80
     * sets a data offset of 8 words, or 32 bytes, so 12 option bytes sit before the payload, and
     * flag byte 0x02 is SYN.
     */
    private static ByteBuffer ipv6Tcp(String payload) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(40 + 32 + payload.length());
        b.putInt(0x60000000).putShort((short) (32 + payload.length())).put((byte) 6).put((byte) 64)
                .put(InetAddress.getByName("fd00::2").getAddress()).put(InetAddress.getByName("2001:db8::1").getAddress())
                .putShort((short) 40000).putShort((short) 443).putInt(7).putInt(0).put((byte) 0x80).put((byte) 0x02)
                .putShort((short) -1).putInt(0).put(new byte[12]).put(payload.getBytes()).flip();
        return b;
    }

    private static String payload(ConnectionRequest r) {
        byte[] bytes = new byte[r.payload.remaining()];
        // Reads through a duplicate so the request's payload position does not move.
        r.payload.duplicate().get(bytes);
        return new String(bytes);
    }

    @Test
    public void parsesOptionsPaddingAndTheWayAFlowGoes() throws Exception {
        ConnectionRequest v6 = ConnectionRequest.parse(ipv6Tcp("abc"));
        assertTrue(v6.ipv6);
        // destHeader is the mirror of sourceHeader, so the server's port 443 is its source.
        assertEquals(443, v6.sourceHeader.destPort);
        assertEquals(443, v6.destHeader.srcPort);
        assertTrue(v6.sourceHeader.isSyn());
        // The 12 option bytes are skipped through the data offset, leaving only "abc".
        assertEquals("abc", payload(v6));
        assertFalse(v6.isDirect());

        ByteBuffer udp = ipv4(17, "127.0.0.1", 11, 6);
        // UDP length 11 is 8 header bytes plus 3 payload bytes.
        udp.putShort((short) 5353).putShort((short) 53).putShort((short) 11).putShort((short) 0).put("abc".getBytes());
        // position(0) keeps the limit at the buffer end, so the 6 padding bytes stay readable, yet
        // the payload still comes out as "abc".
        udp.position(0);
        ConnectionRequest dns = ConnectionRequest.parse(udp);
        assertEquals("abc", payload(dns));
        assertTrue(dns.isProxied());
        assertFalse(dns.isDirect());

        ByteBuffer lan = ipv4(6, "192.168.1.1", 20, 0);
        // Data offset 0x50 means a 20-byte TCP header, and flip() ends the packet right after it.
        lan.putInt(0).putInt(0).putInt(0).put((byte) 0x50).put(new byte[7]).flip();
        assertTrue(ConnectionRequest.parse(lan).isDirect());

        ByteBuffer icmp = ipv4(1, "192.0.2.1", 8, 0);
        icmp.position(0);
        // Protocol 1 is neither TCP nor UDP, so parse gives null.
        assertNull(ConnectionRequest.parse(icmp));
    }

    /**
     * Adds big-endian 16-bit words from from to to, pads an odd last byte with zero on the right,
     * and folds carries back in. A region whose checksum is correct sums to 0xffff. Passing a
     * partial sum as the last argument lets pseudo-header pieces be chained.
     */
    private static int sum(byte[] b, int from, int to, int sum) {
        for (int i = from; i < to; i += 2) {
            sum += ((b[i] & 0xff) << 8) | (i + 1 < to ? b[i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return sum;
    }

    @Test
    public void repliesCarryLengthsAndValidChecksums() throws Exception {
        ByteBuffer syn = ipv4(6, "192.0.2.80", 20, 0);
        syn.putShort((short) 40000).putShort((short) 80).putInt(1).putInt(0).put((byte) 0x50).put((byte) 2)
                .put(new byte[6]).flip();
        ConnectionRequest request = ConnectionRequest.parse(syn);
        request.prepare();
        // The reply payload is put at offset 40, after 20 IP and 20 TCP bytes, before the headers
        // are written in front of it.
        ByteBuffer out = ByteBuffer.allocate(1500);
        out.position(40);
        out.put("odd".getBytes());
        // 0x18 sets the PSH and ACK flags, and the last argument 3 matches the payload length.
        request.writeHeader(out, (byte) 0x18, 5, 2, 3);
        // 43 is 40 header bytes plus the 3 payload bytes.
        assertEquals(43, out.position());
        byte[] b = out.array();
        assertEquals(43, ((b[2] & 0xff) << 8) | (b[3] & 0xff));
        assertEquals(0xffff, sum(b, 0, 20, 0));
        // The TCP pseudo-header is both addresses (bytes 12 to 20) plus protocol 6 plus the TCP
        // length 23 (20 + 3).
        assertEquals(0xffff, sum(b, 20, 43, sum(b, 12, 20, 6 + 23)));
        // Parsing the reply shows its addresses and ports are swapped against the original SYN.
        ConnectionRequest reply = ConnectionRequest.parse((ByteBuffer) ByteBuffer.wrap(b).limit(43));
        assertEquals("192.0.2.80", reply.localAddress.getHostAddress());
        assertEquals(80, reply.sourceHeader.srcPort);
        assertEquals("odd", payload(reply));

        ConnectionRequest v6 = ConnectionRequest.parse(ipv6Tcp(""));
        // Switches the parsed request to UDP, so the same addresses are reused for a UDP reply.
        v6.protocol = ConnectionRequest.UDP;
        v6.prepare();
        out = ByteBuffer.allocate(1500);
        // 48 is the 40-byte IPv6 header plus the 8-byte UDP header.
        out.position(48);
        out.put("dns".getBytes());
        v6.writeUdpHeader(out, 3);
        b = out.array();
        assertEquals(51, out.position());
        // Bytes 4 and 5 are the IPv6 payload length: 8 UDP bytes plus 3 payload bytes.
        assertEquals(11, ((b[4] & 0xff) << 8) | (b[5] & 0xff));
        // The pseudo-header is both addresses (bytes 8 to 40) plus next header 17 plus length 11,
        // and the sum runs over the UDP bytes 40 to 51.
        assertEquals(0xffff, sum(b, 40, 51, sum(b, 8, 40, 17 + 11)));
    }
}
