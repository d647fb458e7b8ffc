/*
 * Holds the inputs for one feed load (a circle id, a label, a LoadType and a refreshing flag), all
 * read and written through plain getters and setters that do no checks.
 */
package com.qualeto.android.mimi.models.request;

/**
 * Mutable request holder. circleId, label and loadType are null and refreshing is false until set.
 */
public class FeedRequest {
    private String circleId;
    private String label;
    private LoadType loadType;
    /**
     * Kept separate from loadType, so any load type can be paired with either value.
     */
    private boolean refreshing;

    public String getCircleId() {
        return circleId;
    }

    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public LoadType getLoadType() {
        return loadType;
    }

    public void setLoadType(LoadType loadType) {
        this.loadType = loadType;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }
}
