/*
 * Receives the parsed JSON object on success, or a code and message on failure.
 */
package unnamed;

import org.json.JSONObject;

/** Hears the server's JSON answer as {@link ApkUtils#handleJsonResponse} reads it. */
public interface JsonResponseCallback {
    void onSuccess(JSONObject data);

    void onFailure(int code, String message);
}
