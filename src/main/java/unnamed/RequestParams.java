/*
 * Each URL getter joins the base URL from the string resource with a path from
 * StringDecoder.decode, read fresh on every call. build turns a map into an
 * application/x-www-form-urlencoded body and adds the token pair while ApiClient reports a login.
 */
package unnamed;

import com.feilun.main.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The API's addresses, each under the one base-URL setting ({@code R.string.api_base_url}), and
 * the form body of a request.
 */
public class RequestParams {

    public static String getBaseUrl() {
        return AppContext.getString(R.string.api_base_url);
    }

    public static String getNodeListUrl() {
        // Plain concatenation: no separator is inserted, so the base or the path must supply the
        // slash between them.
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String getUserInfoUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String getClaimVipUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String getUpdateUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    /** Where a shared invitation points; the inviter's id is appended. */
    public static String getShareBaseUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    /** The form body: each pair URL-encoded, joined by '&'; the user's token last while one is logged in. */
    public static String build(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        // Pairs follow the map's own iteration order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            appendPair(body, entry.getKey(), entry.getValue());
        }
        // The token pair always comes after the caller's pairs; a map already holding the same key
        // sends both pairs.
        if (ApiClient.getInstance().isLoggedIn()) {
            appendPair(body, StringDecoder.decode("", ""), ApiClient.getInstance().getToken());
        }
        return body.toString();
    }

    private static void appendPair(StringBuilder body, String key, String value) {
        // '&' goes only between pairs, so there is never a leading one, and an empty map while
        // logged out gives an empty body.
        if (body.length() > 0) {
            body.append('&');
        }
        // URLEncoder uses form encoding: "a b" becomes "a+b" and "&" becomes "%26", so values
        // cannot break the pair structure.
        body.append(encode(key)).append('=').append(encode(value));
    }

    private static String encode(String text) {
        try {
            // String.valueOf turns a null key or value into the text "null", which is sent as
            // such.
            return URLEncoder.encode(String.valueOf(text), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /** The circle's data: carousel, classes and hot apps. */
    public static String getCircleUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    /** The apps of one class of the circle. */
    public static String getCircleAppUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    // The account screens' addresses.

    public static String getLoginUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String getRegisterUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String getForgetPasswordUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String getAccountSecurityUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String getChangePasswordUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String getInviteInfoUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String getInviteCodeUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    /** The lottery's counts. */
    public static String getRefreshUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String getDrawUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String promotionDataUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String withdrawHistoryUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    public static String getWithdrawUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }

    /** The online customer service page. */
    public static String getCustomerServiceUrl() {
        return getBaseUrl() + StringDecoder.decode("", "");
    }
}
