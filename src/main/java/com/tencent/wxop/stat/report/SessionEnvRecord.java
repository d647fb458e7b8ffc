/*
 * Session-environment report event for the wxop path. It keeps an EnvCollector and an optional
 * config object from construction. putFields adds the user type, the config, an "ncts" flag and
 * the collected environment data after the BaseStatEvent header.
 */
package com.tencent.wxop.stat.report;

import android.content.Context;

import com.tencent.wxop.stat.ReportOptions;
import com.tencent.wxop.stat.common.EnvCollector;
import com.tencent.wxop.stat.common.StatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionEnvRecord extends BaseStatEvent {
    private JSONObject configJson = null;
    private EnvCollector envCollector;

    @Override
    public final EventType getEventType() {
        return EventType.SESSION_ENV;
    }

    public SessionEnvRecord(Context context, int idx, JSONObject configJson, ReportOptions config) {
        super(context, idx, config);
        this.envCollector = new EnvCollector(context);
        this.configJson = configJson;
    }

    @Override
    public final boolean putFields(JSONObject jsonObject) throws JSONException {
        if (this.statCommonInfo != null) {
            // BaseStatEvent.fillJson already wrote "ut" from the same device info, so this put
            // overwrites it with the same value.
            jsonObject.put("ut", this.statCommonInfo.getUserType());
        }
        if (this.configJson != null) {
            jsonObject.put("cfg", this.configJson);
        }
        // "ncts" appears only when enabled for this Context; otherwise the key is absent rather
        // than set to 0.
        if (StatUtil.isNctsEnabled(this.context)) {
            jsonObject.put("ncts", 1);
        }
        this.envCollector.encode(jsonObject, null);
        return true;
    }
}
