/*
 * Reports a page view. The page name is read from the Context when the event is built, and
 * putFields adds it with the referrer and an optional duration after the common StatEvent header.
 */
package com.tencent.stat.event;

import android.content.Context;

import com.tencent.stat.common.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PageViewEvent extends StatEvent {
    /**
     * Boxed so that null can mean "no duration"; putFields writes "du" whenever a value was given,
     * including zero.
     */
    Long duration = null;
    String pageId;
    String referrer;

    public PageViewEvent(Context context, String referrer, int statId, Long duration) {
        super(context, statId);
        this.referrer = referrer;
        this.pageId = CommonUtil.getPageName(context);
        this.duration = duration;
    }

    @Override
    public EventType getEventType() {
        return EventType.PAGE_VIEW;
    }

    @Override
    public boolean putFields(JSONObject json) throws JSONException {
        json.put("pi", this.pageId);
        CommonUtil.jsonPut(json, "rf", this.referrer);
        if (this.duration != null) {
            json.put("du", this.duration);
        }
        return true;
    }

    public String getPageId() {
        return this.pageId;
    }
}
