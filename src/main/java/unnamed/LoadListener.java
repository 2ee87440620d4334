/*
 * One callback receives the finished request, its status and its data.
 */
package unnamed;

/** Hears how a request ends: status 0 when it failed, 5 with the answer's body when it succeeded. */
public interface LoadListener {
    void onStateChanged(HttpClient client, int status, Object data);
}
