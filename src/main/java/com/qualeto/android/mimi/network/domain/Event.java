/*
 * Holds one key, an optional value and a timestamp, and turns itself, or a list of such events,
 * into MobileEvent objects carrying the same three values. Equality and the hash code look only at
 * key and value, so two events that differ only in timestamp compare equal.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileEvent;

import java.util.ArrayList;
import java.util.List;

public class Event {
    private String key;
    private String value;
    private long timestamp;

    public Event() {
    }

    /**
     * Delegates to the full constructor with a null value.
     */
    public Event(String key, long timestamp) {
        this(key, null, timestamp);
    }

    public Event(String key, String value, long timestamp) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Compares key and value with null-safe checks and ignores the timestamp; for example, key
     * "open" with null value at time 5 equals key "open" with null value at time 9.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so an instance of a subclass never equals a plain
        // Event.
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        if (key != null ? !key.equals(event.key) : event.key != null) return false;
        if (value != null ? !value.equals(event.value) : event.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        // Combines the key and value hashes with the multiplier 31, counting null as 0, which
        // keeps hashCode consistent with equals.
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MobileEvent [key=" + key + ", value=" + value + ", timestamp=" + timestamp + "]";
    }

    public static MobileEvent parseToMobileEvent(Event event) {
        return event == null ? null : new MobileEvent(event.getKey(), event.getValue(),
                event.getTimestamp());
    }

    /**
     * The list itself must not be null, because the for-each loop dereferences it. Null elements
     * are skipped, so the result can be shorter than the input but never holds null.
     */
    public static List<MobileEvent> parseToMobileEvents(List<Event> list) {
        List<MobileEvent> mobileEvents = new ArrayList<MobileEvent>();
        for (Event event : list) {
            if (event != null) {
                mobileEvents.add(Event.parseToMobileEvent(event));
            }
        }
        return mobileEvents;
    }
}
