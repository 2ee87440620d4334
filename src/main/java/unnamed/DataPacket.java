/*
 * Frames a session's first message: the common header with the session id and 1, the target's
 * protocol, address family, address and port, then the payload.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/** A session's first data: [byte protocol 1 UDP, 2 TCP][byte family 1 IPv4, 2 IPv6][address][int16 port][payload]. */
public class DataPacket extends Packet {

    /** The session's id. */
    public short port;
    public final Address addr = new Address();

    public static class Address {
        public byte protocol;
        public byte family;
        public InetAddress address;
        public int port;
    }

    @Override
    void write(DataOutputStream out) throws IOException {
        writeHeader(out, port, 1);
        out.writeByte(addr.protocol);
        out.writeByte(addr.family);
        // Writes the raw address bytes: 4 for IPv4, 16 for IPv6, with no length prefix.
        out.write(addr.address.getAddress());
        // writeShort keeps the low 16 bits, so ports up to 65535 fit.
        out.writeShort(addr.port);
        writePayload(out);
    }
}
