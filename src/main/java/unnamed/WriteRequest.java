/*
 * Immutable bundle of an outgoing buffer, the session it belongs to and the acknowledgment to emit
 * once the buffer is written, all fixed at construction.
 */
package unnamed;

import java.nio.ByteBuffer;

/** A buffer waiting to be written to a connection, and the ACK to send to the TUN once it is written. */
public class WriteRequest {

    public final ByteBuffer buffer;
    /** The session the data came from; null for a control frame. */
    public final HostCache host;
    /** The acknowledgment number to send when written, or Connection.NO_SEQ for none. */
    public final long sequence;

    public WriteRequest(ByteBuffer buffer, HostCache host, long sequence) {
        this.buffer = buffer;
        this.host = host;
        this.sequence = sequence;
    }
}
