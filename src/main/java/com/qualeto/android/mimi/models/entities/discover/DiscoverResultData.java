/*
 * Carries an API response code and message together with a feed module, the load type that
 * produced it, and a load-more flag.
 */
package com.qualeto.android.mimi.models.entities.discover;

import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.network.ApiResponse;

public class DiscoverResultData extends ApiResponse {
    private FeedModule feedModule;
    private LoadType feedEvent;

    private boolean couldLoadMore;

    public DiscoverResultData(int code, String msg, FeedModule feedModule, LoadType feedEvent) {
        super(code, msg);
        this.feedModule = feedModule;
        this.feedEvent = feedEvent;

        // couldLoadMore starts true for every instance, and only setCouldLoadMore can turn it
        // false.
        this.couldLoadMore = true;
    }

    public FeedModule getFeedModule() {
        return feedModule;
    }

    public void setFeedModule(FeedModule feedModule) {
        this.feedModule = feedModule;
    }

    public LoadType getFeedEvent() {
        return feedEvent;
    }

    public void setFeedEvent(LoadType feedEvent) {
        this.feedEvent = feedEvent;
    }

    public boolean isCouldLoadMore() {
        return couldLoadMore;
    }

    public void setCouldLoadMore(boolean couldLoadMore) {
        this.couldLoadMore = couldLoadMore;
    }

    /**
     * The override only adds the deprecation mark, and the call still reaches ApiResponse.setData.
     */
    @Override
    @Deprecated
    public void setData(Object data) {
        super.setData(data);
    }
}
