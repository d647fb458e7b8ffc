/*
 * Builds an addition event whose JSON body carries the configured QQ value plus every entry of a
 * caller-supplied map as top-level keys. StatEvent.fillJson writes the shared header first and
 * then calls putFields here.
 */
package com.tencent.stat.event;

import android.content.Context;

import com.tencent.stat.StatConfig;
import com.tencent.stat.common.CommonUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdditionEvent extends StatEvent {
    Map<String, ?> fields = null;

    public AdditionEvent(Context context, int statId, Map<String, ?> fields) {
        super(context, statId);
        this.fields = fields;
    }

    @Override
    public EventType getEventType() {
        return EventType.ADDITION;
    }

    @Override
    public boolean putFields(JSONObject json) throws JSONException {
        CommonUtil.jsonPut(json, "qq", StatConfig.getQQ());
        if (this.fields != null && this.fields.size() > 0) {
            // Map entries are written after the header, so a map key such as "ky" or "ts" replaces
            // the header value of the same name.
            for (Map.Entry<String, ?> entry : this.fields.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
        return true;
    }
}
