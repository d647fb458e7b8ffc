/*
 * Records a named custom event with optional string arguments, duration and key/value properties.
 * The event id is kept in a nested EventParams holder, and setArgs fills its argument array. After
 * StatEvent writes the common header, putFields serializes the id, duration, arguments and
 * properties. EventParams also defines equality, hashing and a readable string over the same three
 * fields.
 */
package com.tencent.stat.event;

import android.content.Context;

import java.util.Arrays;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomEvent extends StatEvent {
    /**
     * Starts at -1, and putFields writes "du" only for values above zero, so a zero or negative
     * duration is left out.
     */
    private long duration = -1;
    protected EventParams params = new EventParams();

    public static class EventParams {
        String[] args;
        String eventId;
        Properties properties = null;

        @Override
        public boolean equals(Object obj) {
            boolean z = false;
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof EventParams)) {
                return false;
            }
            EventParams other = (EventParams) obj;
            // Arguments are compared element by element, so two separate arrays holding the same
            // strings in the same order count as equal.
            boolean isEqual = this.eventId.equals(other.eventId) && Arrays.equals(this.args, other.args);
            if (this.properties == null) {
                z = isEqual && other.properties == null;
            } else {
                z = isEqual && this.properties.equals(other.properties);
            }
            return z;
        }

        @Override
        public int hashCode() {
            // The hash XORs together the hashes of whichever of id, args and properties are
            // non-null, the same fields that equals compares.
            int hash = 0;
            if (this.eventId != null) {
                hash = this.eventId.hashCode();
            }
            if (this.args != null) {
                hash ^= Arrays.hashCode(this.args);
            }
            if (this.properties != null) {
                return this.properties.hashCode() ^ hash;
            }
            return hash;
        }

        @Override
        public String toString() {
            String ret = this.eventId;
            String arg = "";
            if (this.args != null) {
                arg = this.args.length > 0 ? this.args[0] : "";
                // Joins the arguments with commas: id "click" with args {"a","b"} gives
                // "click[a,b]", and an empty array gives "click[]".
                for (int i = 1; i < this.args.length; i++) {
                    arg = arg + "," + this.args[i];
                }
                ret = ret + "[" + arg + "]";
            }
            if (this.properties != null) {
                return ret + this.properties.toString();
            }
            return ret;
        }
    }

    public CustomEvent(Context context, int statId, String eventId) {
        super(context, statId);
        this.params.eventId = eventId;
    }

    @Override
    public EventType getEventType() {
        return EventType.CUSTOM;
    }

    public void setArgs(String[] args) {
        this.params.args = args;
    }

    @Override
    public boolean putFields(JSONObject json) throws JSONException {
        json.put("ei", this.params.eventId);
        if (this.duration > 0) {
            json.put("du", this.duration);
        }
        // Arguments become a JSON array under "ar" in their original order; a null array leaves
        // the key out.
        if (this.params.args != null) {
            JSONArray array = new JSONArray();
            for (String str : this.params.args) {
                array.put(str);
            }
            json.put("ar", array);
        }
        if (this.params.properties != null) {
            // Properties are written as a nested JSON object under "kv".
            json.put("kv", new JSONObject(this.params.properties));
        }
        return true;
    }
}
