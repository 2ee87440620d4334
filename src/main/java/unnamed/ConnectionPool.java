/*
 * Hands out a fresh 16-byte array each call for a connection's secret.
 */
package unnamed;

/** Hands out the buffer a proxy connection's random session secret is written into. */
public class ConnectionPool {

    public static final int SECRET_SIZE = 16;

    public static byte[] obtainBuffer() {
        return new byte[SECRET_SIZE];
    }
}
