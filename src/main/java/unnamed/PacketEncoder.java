/*
 * Writes a control message: the common header with message type 3, then the single control byte
 * held in type; payload is not written.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/** A control message for a session: [byte control] (1 half-close, 2 abort, 3 close). */
public class PacketEncoder extends Packet {

    public short sessionId;
    /** The control. */
    public byte type;

    @Override
    void write(DataOutputStream out) throws IOException {
        writeHeader(out, sessionId, 3);
        out.writeByte(type);
    }
}
