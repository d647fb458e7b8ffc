/*
 * Maps each feed tab to its title string resource and the FeedType it shows, and keeps a refresh
 * flag for each tab.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.mimi.R;

public enum TabFeedType {
    ALL(R.string.feed_type_all, FeedType.ALL),
    CIRCLE(R.string.feed_type_circle, FeedType.CIRCLE), 
    ORGANIZATION(R.string.feed_type_organization, FeedType.ORGANIZATION);
    
    private int titleResId;
    private FeedType feedType;
    /**
     * Each enum constant is a single shared instance, so this flag is process-wide state seen by
     * every user of the constant. It starts false.
     */
    private boolean needRefresh;
    
    TabFeedType(int titleResId, FeedType feedType) {
        this.titleResId = titleResId;
        this.feedType = feedType;
    }
    
    public int titleResId() {
        return titleResId;
    }

    public FeedType getFeedType() {
        return feedType;
    }

    public boolean needRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }
    
}
