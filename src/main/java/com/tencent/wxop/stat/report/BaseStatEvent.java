/*
 * Base for the wxop report events. The constructor gathers app key, channel, version, custom user
 * id, device info, a sequence number and an index, and non-empty ReportOptions values override the
 * stored settings. fillJson turns these into a common JSON header and then asks the subclass's
 * putFields for its own keys. toJsonString is the public entry point and catches any Throwable.
 * The machine id is a static value shared by every event and reloaded only while it is not a valid
 * id.
 */
package com.tencent.wxop.stat.report;

import android.content.Context;

import com.tencent.wxop.stat.ReportOptions;
import com.tencent.wxop.stat.StatSettings;
import com.tencent.wxop.stat.StatStoreManager;
import com.tencent.wxop.stat.common.DeviceInfo;
import com.tencent.wxop.stat.common.JsonUtil;
import com.tencent.wxop.stat.common.StatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseStatEvent {
    /**
     * Static, so one value serves all instances; a constructor that finds it invalid reloads it.
     */
    protected static String machineId = null;
    protected String appKey = null;
    protected String appVersion = null;
    protected String channel = null;
    protected Context context;
    protected DeviceInfo statCommonInfo = null;
    /**
     * Stays null when no options were passed and is exposed through getConfig.
     */
    private ReportOptions config = null;
    protected String customUserId = null;
    protected boolean important = false;
    protected int sequence;
    protected int statIndex;
    protected long timestamp;

    public abstract EventType getEventType();

    public abstract boolean putFields(JSONObject jSONObject) throws JSONException;

    BaseStatEvent(Context context, int sequence, ReportOptions config) {
        this.context = context;
        this.timestamp = System.currentTimeMillis() / 1000;
        this.sequence = sequence;
        this.channel = StatSettings.getChannel(context);
        this.appVersion = StatUtil.getAppVersion(context);
        this.appKey = StatSettings.getAppKey(context);
        // Each override applies only when the option's string passes isStringValid; otherwise the
        // value read from StatSettings or StatUtil stays.
        if (config != null) {
            this.config = config;
            if (StatUtil.isStringValid(config.getAppKey())) {
                this.appKey = config.getAppKey();
            }
            if (StatUtil.isStringValid(config.getChannel())) {
                this.channel = config.getChannel();
            }
            if (StatUtil.isStringValid(config.getVersion())) {
                this.appVersion = config.getVersion();
            }
            this.important = config.isImportant();
        }
        this.customUserId = StatSettings.getCustomUserId(context);
        this.statCommonInfo = StatStoreManager.getInstance(context).getDeviceInfo(context);
        // getEventType is a virtual call made during construction, before subclass fields are
        // assigned, so subclass implementations must return a constant, as SessionEnvRecord does.
        if (getEventType() != EventType.NETWORK_DETECTOR) {
            this.statIndex = StatUtil.getNextIndex(context);
        } else {
            // Network-detector events take no index from StatUtil.getNextIndex and store the
            // negated value of their type instead.
            this.statIndex = -EventType.NETWORK_DETECTOR.getValue();
        }
        // Reload the machine id when missing; fall back to "0" if still invalid
        if (!StatUtil.isMidValid(machineId) && !StatUtil.isStringValid(machineId=StatSettings.getMid(context))) {
        	// The assignment inside the condition runs only when the cached id is not a valid id.
        	// A reloaded value that is a valid string but not a valid id is kept as it is.
        	machineId = "0";
        }
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final boolean isImportant() {
        return this.important;
    }

    private boolean fillJson(JSONObject object) {
    	int i;
        boolean isFillJsonOk = false;
        try {
            JsonUtil.jsonPut(object, "ky", this.appKey);
            object.put("et", getEventType().getValue());
            if (this.statCommonInfo != null) {
                object.put("ui", this.statCommonInfo.getUid());
                JsonUtil.jsonPut(object, "mc", this.statCommonInfo.getMac());
                i = this.statCommonInfo.getUserType();
                object.put("ut", i);
                // The "ia" flag is added only when the user type is 0 and the first-run flag is 1.
                if (i == 0 && StatUtil.getFirstRunFlag(this.context) == 1) {
                    object.put("ia", 1);
                }
            }
            JsonUtil.jsonPut(object, "cui", this.customUserId);
            // Session-environment events leave out the app version and the channel.
            if (getEventType() != EventType.SESSION_ENV) {
                JsonUtil.jsonPut(object, "av", this.appVersion);
                JsonUtil.jsonPut(object, "ch", this.channel);
            }
            if (this.important) {
                object.put("impt", 1);
            }
            JsonUtil.jsonPut(object, "mid", machineId );
            object.put("idx", this.statIndex);
            object.put("si", this.sequence);
            object.put("ts", this.timestamp);
            object.put("dts", StatUtil.getTimeDelta(this.context, false));
            // Any Throwable, including one from putFields, is swallowed and leaves the result
            // false, with the keys written so far still in the object.
            isFillJsonOk = putFields(object);
        } catch (Throwable e) {
        }
        return isFillJsonOk;
    }

    public final Context getContext() {
        return this.context;
    }

    public final ReportOptions getConfig() {
        return this.config;
    }

    public final String toJsonString() {
        String fillJsonString = "";
        try {
            JSONObject fillJson = new JSONObject();
            // The fill result is ignored, so a failed fill still yields the partial JSON. The
            // empty string is returned only if building or serializing the object throws.
            fillJson(fillJson);
            fillJsonString = fillJson.toString();
        } catch (Throwable e) {
        }
        return fillJsonString;
    }
}
