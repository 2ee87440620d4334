package unnamed;

import android.util.ArrayMap;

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

    /** A notice or banner of the server: its title, text, hint, image and link. */
    public static class Notice {
        public String title;
        public String content;
        public String hint;
        public String imageUrl;
        public String link;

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

    private long vipTimeLeft;

    /** Asks the server for the user again and keeps the answer. */
    public void refresh() {
        AppContext.needsRefresh = false;
        post(RequestParams.getUserInfoUrl(), this::saveUser);
    }

    /** Claims the free VIP days the user may take; the answer is the updated user. */
    public void claimVip() {
        post(RequestParams.getClaimVipUrl(), this::saveUser);
    }

    private void post(String url, java.util.function.Consumer<JSONObject> onSuccess) {
        new HttpRequest().setCallback((client, status, data) -> {
            if (status == HttpClient.STATUS_SUCCESS) {
                ApkUtils.handleJsonResponse((String) data, new JsonResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject answer) {
                        onSuccess.accept(answer);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        Logger.log(url, message);
                    }
                });
            }
        }).post(url, RequestParams.build(new ArrayMap<>()));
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
        vipTimeLeft = Math.max(0, user.optLong(StringDecoder.decode("", "")) - Clock.now());
    }

    /** The VIP time left in ms, as last worked out. */
    public long getVipTimeLeft() {
        return vipTimeLeft;
    }

    public boolean isVipActive() {
        return vipTimeLeft > 0;
    }
}
