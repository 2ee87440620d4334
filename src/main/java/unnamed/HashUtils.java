/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 hex digits.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The MD5 of a string, in lower-case hex. */
public class HashUtils {

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte gives two digits; a negative byte prints as its unsigned value, so -1
                // gives ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including null text, yields null instead of throwing.
            return null;
        }
    }
}
