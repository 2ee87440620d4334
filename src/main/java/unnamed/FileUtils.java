/*
 * Static helpers for file contents and paths.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

/** File helpers. */
public class FileUtils {

    /** The CRC-32 of a file's bytes, or -1 when it can't be read. */
    public static long checksum(String path) {
        // Reads in 8 KB chunks, so large files are never loaded whole.
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
            // getValue is an unsigned 32-bit value in a long, from 0 to 4294967295, so -1 can
            // never be a real checksum.
            return crc.getValue();
        } catch (Exception e) {
            // A missing file or a read error both give -1.
            return -1;
        }
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /** Makes the folders a file is to be written in. */
    public static void prepare(String path) {
        File parent = new File(path).getParentFile();
        // A bare file name has no parent, so nothing is made; mkdirs' result is not checked.
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
