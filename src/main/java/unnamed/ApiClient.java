package unnamed;

import org.json.JSONObject;

/**
 * The signed-in user and the account requests made for it. The user is kept as the server
 * answered it, in memory and in the settings.
 */
public class ApiClient {

    private static ApiClient instance;
    private JSONObject user;

    private ApiClient() {
        user = parse(PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), null));
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private static JSONObject parse(String json) {
        try {
            return json == null ? new JSONObject() : new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Keeps the user of a login, register or refresh answer and tells the screens. */
    public void saveUser(JSONObject data) {
        user = data;
        PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), data.toString());
        AppContext.notifyEvent(1000);
    }

    /** Forgets the user here and tells the screens. */
    public void logout() {
        saveUser(new JSONObject());
    }

    public boolean isLoggedIn() {
        return !ApkUtils.isBlank(getToken());
    }

    public String getToken() {
        return user.optString(StringDecoder.decode("", ""), null);
    }

    public long getUserId() {
        return user.optLong(StringDecoder.decode("", ""), -1);
    }

    public long getTodayStartMillis() {
        return ApkUtils.getTodayStartMillis();
    }

    /** The link a friend opens to join under this user. */
    public String getInviteUrl() {
        return RequestParams.getShareBaseUrl() + getUserId();
    }

    /** Whether the server has answered with a user yet (kept from a login, register or refresh). */
    public boolean isReady() {
        return user.length() > 0;
    }
}
