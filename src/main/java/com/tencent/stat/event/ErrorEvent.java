/*
 * Captures an exception as an error-event payload. The constructor trims the stack to at most 100
 * frames, renders it as text with printStackTrace and stores it with the error code. putFields
 * then writes the text under "er" and the code under "ea".
 */
package com.tencent.stat.event;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorEvent extends StatEvent {
    private int errorCode;
    private int maxStackDepth = 100;
    private String stackTrace;

    public ErrorEvent(Context context, int statId, int errorCode, Throwable throwable) {
        super(context, statId);
        StackTraceElement[] elements = throwable.getStackTrace();
        // Keep only the topmost frames of very deep stack traces
        if (elements != null && elements.length > this.maxStackDepth) {
            // A trace of 250 frames is cut to its first 100 entries, keeping index 0 upward.
            StackTraceElement[] stacks = new StackTraceElement[this.maxStackDepth];
            for (int j = 0; j < this.maxStackDepth; j++) {
                stacks[j] = elements[j];
            }
            // The caller's Throwable is changed in place, so its stack trace stays shortened after
            // this constructor returns.
            throwable.setStackTrace(stacks);
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace also prints any cause chain, and the frames of those causes are not
        // trimmed by the step above.
        throwable.printStackTrace(printWriter);
        this.stackTrace = writer.toString();
        this.errorCode = errorCode;
        printWriter.close();
    }

    @Override
    public EventType getEventType() {
        return EventType.ERROR;
    }

    @Override
    public boolean putFields(JSONObject json) throws JSONException {
        json.put("er", this.stackTrace);
        json.put("ea", this.errorCode);
        return true;
    }
}
