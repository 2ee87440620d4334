/*
 * encode has the subclass write its message, header through writeHeader first, seals it with
 * PacketCrypto under key and frames the result. clearPrefix lets a subclass put bytes ahead of the
 * sealed part, and the length counts prefix and sealed bytes but not itself. seq, payload and key
 * must be set before encode.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A message to the proxy. Its frame: a 4-byte big-endian length, then the message sealed by
 * PacketCrypto with the connection's secret. A message starts with [int16 session id][byte type]
 * [int64 seq]; types: 0 handshake, 1 a session's first data, 2 more data, 3 control.
 */
public abstract class Packet {

    public long seq;
    public ByteBuffer payload;
    /** The connection's secret. */
    public byte[] key;

    public ByteBuffer encode() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(new DataOutputStream(bytes));
        byte[] sealed = PacketCrypto.getInstance().encrypt(bytes.toByteArray(), key);
        byte[] clear = clearPrefix();
        ByteBuffer frame = ByteBuffer.allocate(4 + clear.length + sealed.length);
        // Example: a control message is an 11-byte header plus one byte, 12 plain bytes; sealing
        // adds a 12-byte IV and a 16-byte tag, giving 40, so the length field reads 40 and the
        // frame is 44 bytes.
        frame.putInt(clear.length + sealed.length).put(clear).put(sealed);
        // Flipped so the buffer reads from the length field to the frame's end.
        frame.flip();
        return frame;
    }

    abstract void write(DataOutputStream out) throws IOException;

    /** What goes unsealed before the sealed message. */
    byte[] clearPrefix() {
        return new byte[0];
    }

    void writeHeader(DataOutputStream out, short sessionId, int type) throws IOException {
        out.writeShort(sessionId);
        out.writeByte(type);
        out.writeLong(seq);
    }

    void writePayload(DataOutputStream out) throws IOException {
        if (payload != null) {
            // A duplicate leaves the caller's position untouched, so the bytes from position to
            // limit are copied and the same payload can be encoded again.
            ByteBuffer data = payload.duplicate();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            out.write(bytes);
        }
    }
}
