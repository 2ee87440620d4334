/*
 * Keeps a bounded stock of equal-sized heap buffers for reuse. Callers obtain a buffer, fill it
 * and release it, and only buffers of exactly SIZE bytes go back into the stock.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** Recycles the tunnel's packet buffers: one TUN packet each, as large as the TUN's MTU. */
public class BufferPool {

    /**
     * Every pooled buffer has this capacity; release uses it to tell pooled buffers from others.
     */
    public static final int SIZE = 1500;

    /**
     * At most 256 buffers are kept; once full, offer in release fails quietly and the extra buffer
     * is simply dropped.
     */
    private static final BlockingQueue<ByteBuffer> FREE = new ArrayBlockingQueue<>(256);

    public static ByteBuffer obtain() {
        // poll does not block: an empty stock yields null and a fresh buffer is made.
        ByteBuffer buffer = FREE.poll();
        if (buffer == null) {
            buffer = ByteBuffer.allocate(SIZE);
        }
        // A reused buffer still has the position and limit its last user left, so it is reset to
        // the full 1500 bytes.
        buffer.clear();
        return buffer;
    }

    /** Keeps a buffer for reuse; a buffer of another size (an encoded frame) is left to the collector. */
    public static void release(ByteBuffer buffer) {
        if (buffer != null && buffer.capacity() == SIZE) {
            FREE.offer(buffer);
        }
    }
}
