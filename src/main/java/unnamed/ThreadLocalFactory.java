/*
 * Creates and returns a new, empty ThreadLocal on every call.
 */
package unnamed;

public abstract class ThreadLocalFactory {
    public static final ThreadLocal newThreadLocal(ThreadContext context) {
        return new ThreadLocal();
    }
}
