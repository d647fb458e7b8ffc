/*
 * Base for the com.tencent.stat events. The constructor captures the app key, a timestamp in
 * seconds, a caller-supplied index and the stored user record. fillJson writes these as a common
 * header and then delegates to each subclass's putFields for its own keys. toJsonString runs
 * fillJson on a fresh JSON object and returns it as a string.
 */
package com.tencent.stat.event;

import android.content.Context;
import android.util.Log;

import com.tencent.stat.StatConfig;
import com.tencent.stat.StatStore;
import com.tencent.stat.common.CommonUtil;
import com.tencent.stat.common.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatEvent {
    protected String appKey;
    protected Context context;
    protected int statIndex;
    protected long timestamp;
    protected UserInfo userInfo = null;

    public abstract EventType getEventType();

    public abstract boolean putFields(JSONObject jSONObject) throws JSONException;

    StatEvent(Context context, int statIndex) {
        this.context = context;
        this.appKey = StatConfig.getAppKey(context);
        // Integer division drops the milliseconds, so 5,999 ms becomes 5.
        this.timestamp = System.currentTimeMillis() / 1000;
        this.statIndex = statIndex;
        this.userInfo = StatStore.getInstance(context).getUser(context);
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean fillJson(JSONObject json) {
        try {
            CommonUtil.jsonPut(json, "ky", this.appKey);
            json.put("et", getEventType().getValue());
            json.put("ui", this.userInfo.getUid());
            CommonUtil.jsonPut(json, "mc", this.userInfo.getMac());
            json.put("si", this.statIndex);
            json.put("ts", this.timestamp);
            // The subclass result becomes fillJson's result. A JSONException from the header or
            // from putFields is logged and reported as false instead of being thrown.
            return putFields(json);
        } catch (JSONException e) {
            Log.e("Event", "Failed to encode", e);
            return false;
        }
    }

    public Context getContext() {
        return this.context;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        // The boolean result is discarded, so after a failure the string still holds the keys
        // written before the exception.
        fillJson(json);
        return json.toString();
    }
}
