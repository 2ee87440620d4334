/*
 * Frames the opening message of a proxy connection: a common header with session 0 and 0, the
 * user's id, token and window, then the embedded first data message.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The first message on a proxy connection: [int64 userId][UTF token][int32 window], then the
 * first session's data message. The connection's secret goes unsealed before it.
 */
public class HandshakePacket extends Packet {

    public long userId;
    public String token;
    public int window;
    public DataPacket data;

    @Override
    void write(DataOutputStream out) throws IOException {
        writeHeader(out, (short) 0, 0);
        out.writeLong(userId);
        // A null token is sent as an empty string; writeUTF prefixes it with a 2-byte length.
        out.writeUTF(token == null ? "" : token);
        out.writeInt(window);
        // data must be set before writing, or a NullPointerException follows.
        data.write(out);
    }

    @Override
    byte[] clearPrefix() {
        return key;
    }
}
