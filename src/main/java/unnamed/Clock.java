/*
 * A one-method seam over the system clock in milliseconds.
 */
package unnamed;

/** Wall-clock time in milliseconds. */
public class Clock {

    public static long now() {
        return System.currentTimeMillis();
    }
}
