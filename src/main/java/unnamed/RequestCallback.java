/*
 * Receives a request's outcome: success, or failure with code and message.
 */
package unnamed;

/** Hears the end of an account request: success, or a failure with its code and message. */
public interface RequestCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
