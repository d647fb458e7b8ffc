/*
 * Extends the base Result with feed details: which feed type was loaded, the resulting module, the
 * feed event and how many new feeds arrived. All values are fixed in the constructor; the result
 * code and error message go to the superclass.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.controller.manager.FeedManager.FeedEvent;

public class FeedResult extends Result {

    private FeedType feedType;
    private FeedModule feedModule;
    private FeedEvent feedEvent;
    /**
     * Number of new feeds, stored as given; nothing here checks it.
     */
    private int numNewFeeds;

    public FeedResult(int resultCode, String errorMsg, FeedType feedType, FeedModule feedModule,
            FeedEvent feedEvent, int numNewFeeds) {
        super(resultCode, errorMsg);
        this.feedType = feedType;
        this.feedModule = feedModule;
        this.feedEvent = feedEvent;
        this.numNewFeeds = numNewFeeds;
    }

    public FeedType getFeedType() {
        return feedType;
    }

    public FeedModule getFeedModule() {
        return feedModule;
    }

    public FeedEvent getFeedEvent() {
        return feedEvent;
    }

    public int getNumNewFeeds() {
        return numNewFeeds;
    }
}
