/*
 * Builds or recycles a SmallCircleCardView for a feed row and sets its count from the feed's
 * getNumHides. A non-null convertView must already be a SmallCircleCardView, or the cast fails.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.ui.widgets.secret.SmallCircleCardView;

public class SmallCircleViewProvider implements FeedViewFactory {

    private Context context;

    public SmallCircleViewProvider(Context context) {
        this.context = context;
    }

    @Override
    public View createView(Feed feed, View convertView, ViewGroup container) {
        SmallCircleCardView smallCircleCardView = (SmallCircleCardView) (convertView == null ? new SmallCircleCardView(
                context) : convertView);
        smallCircleCardView.setCount(feed.getNumHides());
        return smallCircleCardView;
    }
}
