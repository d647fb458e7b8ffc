package com.tencent.wxop.stat.report;

import android.content.Context;

import com.tencent.wxop.stat.ReportOptions;
import com.tencent.wxop.stat.common.EnvCollector;
import com.tencent.wxop.stat.common.StatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionEnvRecord extends BaseStatEvent {
    private JSONObject config2 = null;
    private EnvCollector envCollector;

    @Override
    public final EventType getEventType() {
        return EventType.SESSION_ENV;
    }

    public SessionEnvRecord(Context context, int idx, JSONObject config2, ReportOptions config) {
        super(context, idx, config);
        this.envCollector = new EnvCollector(context);
        this.config2 = config2;
    }

    @Override
    public final boolean putFields(JSONObject jsonObject) throws JSONException {
        if (this.statCommonInfo != null) {
            // Same value the header already wrote as "ut" from this statCommonInfo. Writing it
            // again changes nothing.
            jsonObject.put("ut", this.statCommonInfo.getUserType());
        }
        if (this.config2 != null) {
            jsonObject.put("cfg", this.config2);
        }
        // "ncts" is present only when enabled and is never written as 0.
        if (StatUtil.isNctsEnabled(this.context)) {
            jsonObject.put("ncts", 1);
        }
        // Runs last, so any key the collector writes replaces an earlier key of the same name.
        this.envCollector.encode(jsonObject, null);
        return true;
    }
}
