/*
 * Builds or recycles a SharedSmallCircleCardView for a feed row. It binds the feed's friend count
 * together with a feed type that is held on the provider, not read from the feed.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.widgets.secret.SharedSmallCircleCardView;

public class SharedSmallCircleViewProvider implements FeedViewFactory {

    private Context context;
    /**
     * Stays null until setFeedType is called, and createView passes that null straight to bind.
     */
    private FeedType feedType;

    public SharedSmallCircleViewProvider(Context context) {
        this.context = context;
    }

    @Override
    public View createView(Feed feed, View convertView, ViewGroup container) {
        SharedSmallCircleCardView smallCircleCardView = (SharedSmallCircleCardView) (convertView == null ? new SharedSmallCircleCardView(
                context) : convertView);
        smallCircleCardView.bind(feed.getFriendsCount(), feedType);
        return smallCircleCardView;
    }

    public void setFeedType(FeedType feedType) {
        this.feedType = feedType;
    }
}
