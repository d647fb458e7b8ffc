/*
 * Holds one push delivery record: its track id, the time it was received, and whether it was shown
 * to the user. It offers bean-style accessors and value equality over all three fields.
 */
package com.qualeto.android.mimi.push;

import com.qualeto.android.mimi.models.IProguardKeeper;

public class PushReport implements IProguardKeeper {

    private String trackId;
    private long receivedTime;
    private boolean isShown;

    /**
     * The no-argument constructor lets a report be built empty and filled through the setters.
     */
    public PushReport() { }

    public PushReport(String trackId, long receivedTime, boolean isShown) {
        this.trackId = trackId;
        this.receivedTime = receivedTime;
        this.isShown = isShown;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public boolean isShown() {
        return isShown;
    }

    public void setShown(boolean isShown) {
        this.isShown = isShown;
    }

    @Override
    public String toString() {
        return "PushReport{" +
                "trackId='" + trackId + '\'' +
                ", receivedTime=" + receivedTime +
                ", isShown=" + isShown +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Two reports are equal only when trackId, receivedTime and isShown all match. trackId is
        // compared with equals, so it must be non-null on this side.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PushReport that = (PushReport) o;

        if (receivedTime != that.receivedTime) return false;
        if (isShown != that.isShown) return false;
        return trackId.equals(that.trackId);

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal reports hash alike.
        int result = trackId.hashCode();
        // The 64-bit time is folded into an int by XOR of its high and low halves. For example,
        // 2^32+5 gives 1 XOR 5 = 4.
        result = 31 * result + (int) (receivedTime ^ (receivedTime >>> 32));
        result = 31 * result + (isShown ? 1 : 0);
        return result;
    }
}
