/*
 * Frames a later chunk of a session's data: the common header with the session id and 2, then the
 * payload.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/** More data of a session: the payload. */
public class ContinuePacket extends Packet {

    /** The session's id. */
    public short port;

    @Override
    void write(DataOutputStream out) throws IOException {
        // DataPacket passes 1 and HandshakePacket 0 to the same header writer.
        writeHeader(out, port, 2);
        writePayload(out);
    }
}
