/*
 * Parses a promotion response into the activity held by the given LoadCallback, writing totals,
 * paging state and PromotionItem records into its public fields. Parse-level failures set the same
 * loading and loadFailed flags as network failures. Each path ends by posting updateViews to the
 * UI thread, with invalidate equal to the request's refresh flag on success and false on failure.
 */
package com.drarobex.main.activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.PromotionItem;
import unnamed.StringDecoder;
import unnamed.JsonResponseCallback;
import unnamed.AppContext;

public class ResponseHandler implements JsonResponseCallback {
    public final LoadCallback loadCallback;

	public ResponseHandler(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
        loadCallback.activity.loading = false;
        loadCallback.activity.loadFailed = true;
        AppContext.runOnUiThread( () -> loadCallback.refreshAfterLoad() );
    }

    @Override
    public void onSuccess(JSONObject result) {
        // optInt returns 0 for a missing key, so an absent field resets the value to 0 instead of
        // keeping the old one.
        loadCallback.activity.balance = result.optInt(StringDecoder.decode("", ""));
        loadCallback.activity.registerCount = result.optInt(StringDecoder.decode("", ""));
        loadCallback.activity.totalMoney = result.optInt(StringDecoder.decode("", ""));
        loadCallback.activity.proxyMoney = result.optInt(StringDecoder.decode("", ""));
        loadCallback.activity.minWithdraw = result.optInt(StringDecoder.decode("", ""));
        // The income breakdown, payment methods and withdrawable amount change only on a refresh;
        // load-more pages keep the values from the last refresh.
        if (loadCallback.refresh) {
            loadCallback.activity.totalIncome = result.optInt(StringDecoder.decode("", ""));
            loadCallback.activity.proxyIncome = result.optInt(StringDecoder.decode("", ""));
            loadCallback.activity.directIncome = result.optInt(StringDecoder.decode("", ""));
            loadCallback.activity.rewardsIncome = result.optInt(StringDecoder.decode("", ""));
            loadCallback.activity.payMethods = result.optInt(StringDecoder.decode("", ""));
            loadCallback.activity.withdrawableMoney = result.optDouble(StringDecoder.decode("", ""));
        }
        // Always replaced, so the next load-more ends at this cursor and stops once hasMore is
        // false.
        loadCallback.activity.pageCursor = result.optLong(StringDecoder.decode("", ""));
        loadCallback.activity.hasMore = result.optBoolean(StringDecoder.decode("", ""));

        // A refresh empties the existing list in place, the object the adapter may hold, while a
        // load-more appends to it.
        if (loadCallback.refresh) {
            if (loadCallback.activity.promotionList != null) {
                loadCallback.activity.promotionList.clear();
            } else {
                loadCallback.activity.promotionList = new ArrayList();
            }
        }

        JSONArray pro = result.optJSONArray(StringDecoder.decode("", ""));
        if (pro != null && pro.length() > 0) {
            for (int i = 0; i < pro.length(); i++) {
                // Creates the list for a load-more that arrives before any refresh has made one.
                if (loadCallback.activity.promotionList == null) {
                    loadCallback.activity.promotionList = new ArrayList();
                }
                JSONObject proData = pro.optJSONObject(i);
                PromotionItem item = new PromotionItem();
                item.id = proData.optInt(StringDecoder.decode("", ""));
                item.name = proData.optString(StringDecoder.decode("", ""));
                item.type = proData.optInt(StringDecoder.decode("", ""));
                item.amount = proData.optInt(StringDecoder.decode("", ""));
                item.count = proData.optInt(StringDecoder.decode("", ""));
                item.enabled = proData.optBoolean(StringDecoder.decode("", ""));
                item.remark = proData.optString(StringDecoder.decode("", ""));
                item.status = proData.optInt(StringDecoder.decode("", ""));
                item.time = proData.optLong(StringDecoder.decode("", ""));
                loadCallback.activity.promotionList.add(item);
            }
        }

        // loading is cleared before the redraw is posted; loadFailed stays false, as
        // requestPromotionData reset it.
        loadCallback.activity.loading = false;
        // true rebuilds the header and adapter; false updates the existing adapter with the
        // appended items.
        AppContext.runOnUiThread( () -> refreshViews(loadCallback.refresh) );
    }

    public final void refreshViews(boolean refresh) {
        loadCallback.activity.updateViews(refresh);
    }

}
