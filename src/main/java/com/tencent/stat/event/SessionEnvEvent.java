/*
 * Reports the session environment. At construction it creates an EnvReporter for the Context and
 * keeps an optional config object. putFields writes the user type and the config, then whatever
 * the reporter encodes, all into the same JSON object.
 */
package com.tencent.stat.event;

import android.content.Context;

import com.tencent.stat.common.EnvReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionEnvEvent extends StatEvent {
    private JSONObject config = null;
    private EnvReporter envReporter;

    public SessionEnvEvent(Context context, int statId, JSONObject config) {
        super(context, statId);
        this.envReporter = new EnvReporter(context);
        this.config = config;
    }

    @Override
    public EventType getEventType() {
        return EventType.SESSION_ENV;
    }

    @Override
    public boolean putFields(JSONObject json) throws JSONException {
        json.put("ut", this.userInfo.getUserType());
        if (this.config != null) {
            json.put("cfg", this.config);
        }
        // Runs after "ut" and "cfg" have been written into the same object.
        this.envReporter.encode(json);
        return true;
    }
}
