/*
 * Finds a zip's central directory from its end-of-central-directory record, then checks the APK
 * Signing Block footer just before it and walks the block's ID-value pairs until the wanted ID is
 * found. Each step rejects a size or offset that does not fit and returns null, so a plain zip or
 * a damaged block gives null rather than an exception. All reads go through read, which positions
 * the file and wraps the bytes in little-endian order as the format requires.
 */
package unnamed;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads one ID-value pair from an APK's Signing Block (the block before the zip's central directory). */
public class ApkReader {

    private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

    /** The value stored under id, or null when the file has no signing block or no such pair. */
    public static byte[] readBlock(File apk, int id) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long centralDirectory = findCentralDirectory(file);
            // -1 from findCentralDirectory, or an offset too small to hold a footer and a size
            // field, means no signing block.
            if (centralDirectory < 32) {
                return null;
            }
            // The last 24 bytes of the block are the size (8 bytes) followed by the 16-byte magic.
            ByteBuffer footer = read(file, centralDirectory - 24, 24);
            long blockSize = footer.getLong(0);
            if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI
                    || blockSize < 24 || blockSize > centralDirectory - 8) {
                return null;
            }
            // The block starts at centralDirectory - blockSize - 8, and the pairs begin after its
            // leading size field, at centralDirectory - blockSize. They run for blockSize - 24
            // bytes, which leaves out the footer. With the directory at 100000 and a size of 4096,
            // the pairs span 95904 to 99975.
            ByteBuffer pairs = read(file, centralDirectory - blockSize - 8 + 8, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                // Each pair is an 8-byte length counting the 4-byte ID and the value; a length
                // below 4, or one past the bytes left, stops the search with null.
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (pairId == id) {
                    return value;
                }
            }
            return null;
        }
    }

    private static long findCentralDirectory(RandomAccessFile file) throws Exception {
        long length = file.length();
        // The end record is 22 bytes, followed by a comment of up to 65535 bytes, so its start
        // lies in this window.
        int window = (int) Math.min(length, 22 + 0xFFFF);
        ByteBuffer tail = read(file, length - window, window);
        // Scans backwards from the last place a whole record fits, so the last signature in the
        // file wins; a file under 22 bytes skips the loop and gives -1. The central directory's
        // offset sits 16 bytes into the record and is read as unsigned 32 bits.
        for (int i = window - 22; i >= 0; i--) {
            if (tail.getInt(i) == 0x06054b50) {
                return tail.getInt(i + 16) & 0xFFFFFFFFL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws Exception {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
