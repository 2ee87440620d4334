/*
 * Parses raw IPv4 or IPv6 packets from a byte buffer into ports, addresses, TCP fields and a
 * payload window, and marks whether the flow goes direct. The parsed request then builds reply
 * packets: prepare makes a header template once, and writeHeader or writeUdpHeader copy it into a
 * buffer, fill lengths and numbers and compute checksums. The template's zeroed checksum fields
 * are what make the checksum sums correct, so prepare must run before either writer.
 */
package unnamed;

import com.drarobex.main.LchaService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * One IPv4 or IPv6 packet of TCP or UDP read from the TUN, and the headers of the replies to it.
 * A TCP flow to a local address (loopback, link-local, private) goes straight to its target;
 * every other flow goes through the proxy.
 */
public class ConnectionRequest {

    /**
     * IP protocol numbers for TCP and UDP.
     */
    public static final int TCP = 6;
    public static final int UDP = 17;

    /** The packet's buffer; position and limit mark the TCP or UDP payload. */
    public ByteBuffer payload;
    /** The TCP or UDP header as the app sent it. */
    public RequestHeader sourceHeader;
    /** The replies' ports: from the target to the app. */
    public RequestHeader destHeader;
    /** The target's address. */
    public InetAddress remoteAddress;
    /** The app's address. */
    public InetAddress localAddress;
    public boolean ipv6;
    /** A UDP packet for a DNS server that is not the tunnel's own one. */
    public boolean customDns;
    public int protocol;
    public boolean direct;
    private byte[] template;

    public static class RequestHeader {
        public byte flags;
        public long seq;
        public long ack;
        public int srcPort;
        public int destPort;

        public boolean isFin() {
            return (flags & 0x01) != 0;
        }

        public boolean isSyn() {
            return (flags & 0x02) != 0;
        }

        public boolean isRst() {
            return (flags & 0x04) != 0;
        }

        public boolean isAck() {
            return (flags & 0x10) != 0;
        }
    }

    /** Reads a packet that starts at index 0 and ends at the limit; null when it is no TCP or UDP packet. */
    public static ConnectionRequest parse(ByteBuffer packet) throws UnknownHostException {
        int length = packet.limit();
        // 20 bytes is the smallest IPv4 header; anything shorter cannot be parsed.
        if (length < 20) {
            return null;
        }
        ConnectionRequest request = new ConnectionRequest();
        // The version is the high nibble of byte 0: 0x45 gives 4, 0x60 gives 6.
        int version = (packet.get(0) & 0xff) >> 4;
        int l4;
        int addressSize;
        int addressAt;
        if (version == 4) {
            // The low nibble counts 4-byte words: 0x45 gives a 20-byte header, 0x46 gives 24.
            l4 = (packet.get(0) & 0x0f) * 4;
            request.protocol = packet.get(9) & 0xff;
            // The total-length field at offset 2 cuts off any bytes past the real packet, but
            // never grows past the buffer's limit.
            length = Math.min(length, packet.getShort(2) & 0xffff);
            addressSize = 4;
            addressAt = 12;
        } else if (version == 6 && length >= 40) {
            request.ipv6 = true;
            // A fixed 40-byte header; the next-header byte at 6 is taken as the protocol, so a
            // packet with extension headers is rejected by the TCP/UDP check below.
            l4 = 40;
            request.protocol = packet.get(6) & 0xff;
            // The IPv6 length field at 4 counts only the payload, hence the added 40.
            length = Math.min(length, 40 + (packet.getShort(4) & 0xffff));
            addressSize = 16;
            addressAt = 8;
        } else {
            return null;
        }
        boolean tcp = request.protocol == TCP;
        // Rejects other protocols, and packets too short for a 20-byte TCP or 8-byte UDP header.
        if (!tcp && request.protocol != UDP || length < l4 + (tcp ? 20 : 8)) {
            return null;
        }
        RequestHeader header = new RequestHeader();
        header.srcPort = packet.getShort(l4) & 0xffff;
        header.destPort = packet.getShort(l4 + 2) & 0xffff;
        // UDP data starts right after its 8-byte header.
        int payloadAt = l4 + 8;
        if (tcp) {
            header.seq = packet.getInt(l4 + 4) & 0xffffffffL;
            header.ack = packet.getInt(l4 + 8) & 0xffffffffL;
            // The data offset is the high nibble of byte 12 in 4-byte words; masking and shifting
            // by 2 multiplies it by 4: 0x50 gives 20, 0x80 gives 32.
            payloadAt = l4 + ((packet.get(l4 + 12) & 0xf0) >> 2);
            header.flags = packet.get(l4 + 13);
            // An offset under 20 or past the packet's end means a corrupt header.
            if (payloadAt < l4 + 20 || payloadAt > length) {
                return null;
            }
        }
        request.sourceHeader = header;
        request.destHeader = new RequestHeader();
        // Replies go from the target back to the app, so the ports are swapped.
        request.destHeader.srcPort = header.destPort;
        request.destHeader.destPort = header.srcPort;
        // The source address starts at 12 (IPv4) or 8 (IPv6), and the destination address follows
        // it.
        request.localAddress = InetAddress.getByAddress(bytes(packet, addressAt, addressSize));
        request.remoteAddress = InetAddress.getByAddress(bytes(packet, addressAt + addressSize, addressSize));
        InetAddress remote = request.remoteAddress;
        // Only TCP to loopback, site-local, link-local or wildcard addresses goes direct; UDP
        // never does.
        request.direct = tcp && (remote.isLoopbackAddress() || remote.isSiteLocalAddress()
                || remote.isLinkLocalAddress() || remote.isAnyLocalAddress());
        // Set for TCP flows too; it compares the target's text address with the tunnel's DNS
        // server address.
        request.customDns = !remote.getHostAddress().equals(LchaService.DNS_SERVER);
        // The same buffer is returned, not a copy, trimmed to the real length and positioned at
        // the payload.
        packet.limit(length);
        packet.position(payloadAt);
        request.payload = packet;
        return request;
    }

    private static byte[] bytes(ByteBuffer packet, int at, int size) {
        // Absolute gets leave the buffer's position untouched.
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = packet.get(at + i);
        }
        return bytes;
    }

    public boolean isUdp() {
        return protocol == UDP;
    }

    /** The flow goes straight to its target. */
    public boolean isDirect() {
        return direct;
    }

    /** A UDP flow carried through the proxy. */
    public boolean isProxied() {
        return isUdp() && !direct;
    }

    /** Builds the replies' fixed header part: addresses and ports from the target to the app. */
    public void prepare() {
        // The template spans the IP header plus an 8-byte UDP or 20-byte TCP header; the bytes not
        // written stay zero.
        int ip = ipv6 ? 40 : 20;
        ByteBuffer header = ByteBuffer.allocate(ip + (isUdp() ? 8 : 20));
        if (ipv6) {
            // Version 6 with zero class and label, a payload length filled later by start, then
            // next header and a hop limit of 64.
            header.putInt(0x60000000).putShort((short) 0).put((byte) protocol).put((byte) 64);
        } else {
            // 0x45 means IPv4 with a 20-byte header; total length, id and checksum are zero,
            // 0x4000 sets Don't Fragment, and TTL is 64.
            header.put((byte) 0x45).put((byte) 0).putShort((short) 0).putShort((short) 0)
                    .putShort((short) 0x4000).put((byte) 64).put((byte) protocol).putShort((short) 0);
        }
        // Source and destination are swapped so replies appear to come from the target.
        header.put(remoteAddress.getAddress()).put(localAddress.getAddress());
        header.putShort((short) destHeader.srcPort).putShort((short) destHeader.destPort);
        template = header.array();
    }

    /** Writes the IP and TCP headers before the size bytes of payload at 40 (IPv6: 60); position goes past the payload. */
    public void writeHeader(ByteBuffer data, byte flags, long seq, long ack, int size) {
        int ip = ipv6 ? 40 : 20;
        // Copying the whole template also zeroes seq, ack and both checksum fields left from the
        // buffer's last use.
        start(data, 20 + size);
        // The casts keep the low 32 bits, so a sequence value of 2^32 + 5 is written as 5.
        data.putInt(ip + 4, (int) seq);
        data.putInt(ip + 8, (int) ack);
        // 0x50 is a 5-word, 20-byte TCP header with no options.
        data.put(ip + 12, (byte) 0x50);
        data.put(ip + 13, flags);
        // Always advertises the largest unscaled window, 65535.
        data.putShort(ip + 14, (short) 0xffff);
        // 16 is the TCP checksum's offset within its header.
        finish(data, ip, 20 + size, 16);
    }

    /** Writes the IP and UDP headers before the size bytes of payload at 28 (IPv6: 48); position goes past the payload. */
    public void writeUdpHeader(ByteBuffer data, int size) {
        int ip = ipv6 ? 40 : 20;
        start(data, 8 + size);
        // The UDP length covers its 8-byte header plus the payload: 100 payload bytes give 108.
        data.putShort(ip + 4, (short) (8 + size));
        // 6 is the UDP checksum's offset within its header.
        finish(data, ip, 8 + size, 6);
    }

    private void start(ByteBuffer data, int l4Length) {
        for (int i = 0; i < template.length; i++) {
            data.put(i, template[i]);
        }
        if (ipv6) {
            // IPv6 counts only the bytes after its header; IPv4's total length adds its 20-byte
            // header: a 100-byte TCP payload gives 120 and 140.
            data.putShort(4, (short) l4Length);
        } else {
            data.putShort(2, (short) (20 + l4Length));
        }
    }

    private void finish(ByteBuffer data, int ip, int l4Length, int checksumAt) {
        if (!ipv6) {
            // The IPv4 header checksum covers bytes 0 to 20; its field at 10 is still zero from
            // the template, as the sum needs.
            data.putShort(10, checksum(data, 0, 20, 0));
        }
        int addresses = ipv6 ? 8 : 12;
        // The pseudo-header is the two addresses (8 bytes from 12 for IPv4, 32 bytes from 8 for
        // IPv6) plus protocol and transport length, summed once and fed into the transport
        // checksum.
        int pseudo = sum(data, addresses, ip - addresses, protocol + l4Length);
        short checksum = checksum(data, ip, l4Length, pseudo);
        // A UDP checksum of 0 means no checksum, so a computed 0 is sent as its equivalent 0xffff.
        data.putShort(ip + checksumAt, checksum == 0 && isUdp() ? (short) 0xffff : checksum);
        // Leaves the position just past the payload, ready for a flip before writing out.
        data.position(ip + l4Length);
    }

    private static int sum(ByteBuffer data, int from, int length, int sum) {
        // Adds big-endian 16-bit words into an int without folding; checksum folds later.
        for (int i = 0; i + 1 < length; i += 2) {
            sum += data.getShort(from + i) & 0xffff;
        }
        if ((length & 1) != 0) {
            // An odd last byte counts as the high half of a zero-padded word: a trailing 0x12 adds
            // 0x1200.
            sum += (data.get(from + length - 1) & 0xff) << 8;
        }
        return sum;
    }

    private static short checksum(ByteBuffer data, int from, int length, int sum) {
        sum = sum(data, from, length, sum);
        // Folds carries back in until 16 bits remain: 0x12345 becomes 0x2346, and the complement
        // of that is the checksum.
        while ((sum >>> 16) != 0) {
            sum = (sum & 0xffff) + (sum >>> 16);
        }
        return (short) ~sum;
    }
}
