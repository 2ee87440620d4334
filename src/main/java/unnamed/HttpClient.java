/*
 * Holds a request's URL and a cancel flag, both volatile so that a cancel set on one thread is
 * seen by the thread that finishes the request.
 */
package unnamed;

/** A request task as its listener sees it: where it went, and whether it was cancelled. */
public class HttpClient {
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_SUCCESS = 5;

    public volatile String url;
    public volatile boolean cancelled;

    /**
     * Only raises the flag; a request already running still completes, and the flag decides
     * afterwards whether its listener hears it.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
