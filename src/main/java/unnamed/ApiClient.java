/*
 * Keeps the signed-in user as the JSON the server answered, in memory and in PreferenceStore, and
 * answers questions about it through the opt getters, which fall back to defaults for absent keys.
 * Login, register, refresh and VIP claims all go through post, whose successful answer
 * saveResponse merges into the kept user before saveUser stores it and posts event 1000 to the
 * front screen. It also keeps the VIP time left, computed only on refreshVipTime, and the
 * lottery's draw counts, which the lottery screen sets.
 */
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

    /**
     * Created lazily by getInstance, and then shared by the whole process.
     */
    private static ApiClient instance;
    private JSONObject user;

    private ApiClient() {
        // A missing or unreadable stored user becomes an empty object, so user is an object from
        // the start and every getter can answer with its default.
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
        // Updates memory first, then storage, then posts event 1000, so a screen reacting to the
        // event reads the new user.
        user = data;
        PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), data.toString());
        AppContext.notifyEvent(1000);
    }

    /** Forgets the user here and tells the screens. */
    public void logout() {
        // Storing an empty object makes getToken null, isLoggedIn false and isReady false.
        saveUser(new JSONObject());
    }

    public boolean isLoggedIn() {
        return !ApkUtils.isBlank(getToken());
    }

    public String getToken() {
        // The null fallback makes an absent token come back as null rather than an empty string.
        return user.optString(StringDecoder.decode("", ""), null);
    }

    public long getUserId() {
        // Without a user, -1 is returned.
        return user.optLong(StringDecoder.decode("", ""), -1);
    }

    public long getTodayStartMillis() {
        return ApkUtils.getTodayStartMillis();
    }

    /** The link a friend opens to join under this user. */
    public String getInviteUrl() {
        // With no user, the link ends in -1, the fallback of getUserId.
        return RequestParams.getShareBaseUrl() + getUserId();
    }

    /** Whether the server has answered with a user yet (kept from a login, register or refresh). */
    public boolean isReady() {
        // Any key at all counts, so an empty object after logout or a failed read means not ready.
        return user.length() > 0;
    }

    /** A notice or banner of the server: its title, text, hint, image and link. */
    public static class Notice {
        public String title;
        public String content;
        public String hint;
        public String imageUrl;
        public String link;

        /**
         * No object gives no notice; absent fields become empty strings through optString.
         */
        static Notice from(JSONObject data) {
            if (data == null) {
                return null;
            }
            Notice notice = new Notice();
            notice.title = data.optString(StringDecoder.decode("", ""));
            notice.content = data.optString(StringDecoder.decode("", ""));
            notice.hint = data.optString(StringDecoder.decode("", ""));
            notice.imageUrl = data.optString(StringDecoder.decode("", ""));
            notice.link = data.optString(StringDecoder.decode("", ""));
            return notice;
        }
    }

    /**
     * Zero until refreshVipTime first runs, so isVipActive is false before that.
     */
    private long vipTimeLeft;

    /** Asks the server for the user again; its answer joins the kept user. */
    public void refresh() {
        // The flag is cleared before the request is sent, so the main screen does not ask again
        // while this one runs; without a callback, the only effect is the merged user.
        AppContext.needsRefresh = false;
        post(RequestParams.getUserInfoUrl(), new ArrayMap<>(), null);
    }

    /** Claims the free VIP days the user may take; the answer is the updated user. */
    public void claimVip() {
        post(RequestParams.getClaimVipUrl(), new ArrayMap<>(), null);
    }

    public String getUserName() {
        return user.optString(StringDecoder.decode("", ""));
    }

    public boolean isVisitor() {
        return user.optBoolean(StringDecoder.decode("", ""));
    }

    public boolean isAgent() {
        return user.optBoolean(StringDecoder.decode("", ""));
    }

    public boolean isCircleTabEnabled() {
        return user.optBoolean(StringDecoder.decode("", ""));
    }

    public boolean isMainTabFirst() {
        return user.optBoolean(StringDecoder.decode("", ""), true);
    }

    public boolean isJoinNoticeEnabled() {
        return user.optBoolean(StringDecoder.decode("", ""));
    }

    public Notice getJoinNotice() {
        return Notice.from(user.optJSONObject(StringDecoder.decode("", "")));
    }

    public Notice getActivityBanner() {
        return Notice.from(user.optJSONObject(StringDecoder.decode("", "")));
    }

    public boolean shouldShowFirstCharge() {
        return user.optBoolean(StringDecoder.decode("", ""));
    }

    /** Whether binding an account (registering) earns VIP days. */
    public boolean canBindForVip() {
        return user.optBoolean(StringDecoder.decode("", ""));
    }

    public int getClaimableVipDays() {
        return user.optInt(StringDecoder.decode("", ""));
    }

    public boolean isFreeVip() {
        return user.optBoolean(StringDecoder.decode("", ""));
    }

    /** Works out the VIP time left from the user's VIP end time (ms). */
    public void refreshVipTime() {
        // The stored end time minus now: an end at 10,000 ms with now at 7,000 ms gives 3,000 ms
        // left. A past end time gives a negative value, which isVipActive treats as no VIP.
        vipTimeLeft = user.optLong(StringDecoder.decode("", "")) - Clock.now();
    }

    /** The VIP time left in ms, as last worked out. */
    public long getVipTimeLeft() {
        return vipTimeLeft;
    }

    public boolean isVipActive() {
        return vipTimeLeft > 0;
    }

    // The account screens' requests and the lottery's counts.

    private HttpRequest loginRequest;
    /**
     * Kept, as loginRequest is, so the cancel methods can stop the latest request; each new call
     * replaces the one before.
     */
    private HttpRequest registerRequest;
    /** Draws left as the last lottery refresh or draw answered, and draws made since. */
    private int remainingTimes;
    /**
     * Set only through setDrawnTimes, and reset to zero whenever a new remaining count arrives.
     */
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
        // Any status other than STATUS_SUCCESS reports the generic login-fail text with that
        // status as the code; a null callback hears nothing.
        HttpRequest request = new HttpRequest().setCallback((client, status, data) -> {
            if (status == HttpClient.STATUS_SUCCESS) {
                saveResponse((String) data, callback);
            } else if (callback != null) {
                callback.onFailure(status, AppContext.getString(R.string.login_activity_fail));
            }
        });
        // The request is returned so callers such as login and the password screen can cancel it.
        request.post(url, RequestParams.build(params));
        return request;
    }

    /** Keeps what an account answer says of the user (its fields join the kept user), then tells the callback, if any. */
    public void saveResponse(String body, RequestCallback callback) {
        ApkUtils.handleJsonResponse(body, new JsonResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Works on a copy made from the kept user, so the kept user changes only when
                // saveUser runs. The answer's keys overwrite the same keys and leave the rest:
                // kept {a:1, b:2} plus answer {b:3} gives {a:1, b:3}.
                JSONObject merged = parse(user.toString());
                try {
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        merged.put(key, data.get(key));
                    }
                } catch (Exception e) {
                    Logger.log(e);
                }
                // Event 1000 is posted to the handler inside saveUser, while the callback below is
                // called straight away.
                saveUser(merged);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // A failed answer leaves the kept user as it was.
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
        // A blank or absent inviter means an invite code may still be entered.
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
        // The draws left minus the draws made, never below zero: 5 left with 2 drawn gives 3, and
        // 5 with 7 gives 0.
        return Math.max(0, remainingTimes - drawnTimes);
    }

    public void setRemainingTimes(int times) {
        // A new count from the server makes the earlier draws obsolete, so the drawn count
        // restarts.
        remainingTimes = times;
        drawnTimes = 0;
    }

    public void setDrawnTimes(int times) {
        // Sets the total drawn since the last count; it does not add to it.
        drawnTimes = times;
    }
}
