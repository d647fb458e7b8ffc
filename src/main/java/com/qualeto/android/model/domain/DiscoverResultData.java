/*
 * Carries one discover request's outcome: the payload as an untyped Object, the request kind, the
 * feed event and whether more pages may follow.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.controller.manager.FeedManager.FeedEvent;

public class DiscoverResultData {

    private Object data;
    private DiscoverRequestType requestType;
    private FeedEvent feedEvent;
    private boolean couldLoadMore;

    /**
     * Leaves requestType and feedEvent null and couldLoadMore false.
     */
    public DiscoverResultData() {
    }

    /**
     * Defaults to a reload event that assumes more data can be loaded, until the setters change
     * it.
     */
    public DiscoverResultData(DiscoverRequestType requestType) {
        this.requestType = requestType;
        this.feedEvent = FeedEvent.RELOAD;
        this.couldLoadMore = true;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public DiscoverRequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(DiscoverRequestType requestType) {
        this.requestType = requestType;
    }

    public FeedEvent getFeedEvent() {
        return feedEvent;
    }

    public void setFeedEvent(FeedEvent feedEvent) {
        this.feedEvent = feedEvent;
    }

    public boolean isCouldLoadMore() {
        return couldLoadMore;
    }

    public void setCouldLoadMore(boolean couldLoadMore) {
        this.couldLoadMore = couldLoadMore;
    }
}
