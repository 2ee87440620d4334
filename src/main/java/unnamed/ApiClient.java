package unnamed;

import android.util.ArrayMap;

import com.feilun.main.R;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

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

    // The account screens' requests and the lottery's counts.

    private HttpRequest loginRequest;
    private HttpRequest registerRequest;
    /** Draws left as the last lottery refresh answered, and draws made since. */
    private int remainingTimes;
    private int drawnTimes;

    public void login(String account, String password, RequestCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("", ""), account);
        params.put(StringDecoder.decode("", ""), password);
        loginRequest = post(RequestParams.getLoginUrl(), params, callback);
    }

    public void cancelLogin() {
        if (loginRequest != null) {
            loginRequest.cancel();
        }
    }

    public void register(String account, String password, String passwordTips, RequestCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("", ""), account);
        params.put(StringDecoder.decode("", ""), password);
        params.put(StringDecoder.decode("", ""), passwordTips);
        registerRequest = post(RequestParams.getRegisterUrl(), params, callback);
    }

    public void cancelRegister() {
        if (registerRequest != null) {
            registerRequest.cancel();
        }
    }

    /** Posts an account form; the answer goes to {@link #saveResponse}, a failed request to onFailure. */
    public HttpRequest post(String url, Map<String, String> params, RequestCallback callback) {
        HttpRequest request = new HttpRequest().setCallback((client, status, data) -> {
            if (status == HttpClient.STATUS_SUCCESS) {
                saveResponse((String) data, callback);
            } else {
                callback.onFailure(status, AppContext.getString(R.string.login_activity_fail));
            }
        });
        request.post(url, RequestParams.build(params));
        return request;
    }

    /** Keeps what an account answer says of the user (its fields join the kept user), then tells the callback, if any. */
    public void saveResponse(String body, RequestCallback callback) {
        ApkUtils.handleJsonResponse(body, new JsonResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject merged = parse(user.toString());
                try {
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        merged.put(key, data.get(key));
                    }
                } catch (Exception e) {
                    Logger.log(e);
                }
                saveUser(merged);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (callback != null) {
                    callback.onFailure(code, message);
                }
            }
        });
    }

    /** The user has done the lottery's register task. */
    public boolean isCompleted() {
        return user.optBoolean(StringDecoder.decode("", ""));
    }

    /** The user has no inviter yet, so may enter an invite code. */
    public boolean canEnterInviteCode() {
        return ApkUtils.isBlank(user.optString(StringDecoder.decode("", "")));
    }

    /** The text shared with the invite link. */
    public String getShareText() {
        return AppContext.getAppResources().getString(R.string.invite_friend_share_content, getInviteUrl());
    }

    /** The lottery draws the user has, as the server last told. */
    public int getDrawCount() {
        return user.optInt(StringDecoder.decode("", ""));
    }

    /** How long until the next free draw, as the server last told. */
    public long getCountdownMillis() {
        return user.optLong(StringDecoder.decode("", ""));
    }

    public int getRemainingTimes() {
        return Math.max(0, remainingTimes - drawnTimes);
    }

    public void setRemainingTimes(int times) {
        remainingTimes = times;
        drawnTimes = 0;
    }

    public void setDrawnTimes(int times) {
        drawnTimes = times;
    }
}
