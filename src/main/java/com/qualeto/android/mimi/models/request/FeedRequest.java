package com.qualeto.android.mimi.models.request;

/**
 * Mutable request holder. key, label and loadType are null and refreshing is false until set.
 */
public class FeedRequest {
    private String key;
    private String label;
    private LoadType loadType;
    private boolean refreshing;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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
