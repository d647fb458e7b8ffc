/*
 * Supplies the card for circle-locked feeds. It makes a CircleLockedFeedCardView only when no view
 * is recycled, and binds the feed's own lock info on every call.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.circle.CircleLockInfo;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.ui.widgets.secret.CircleLockedFeedCardView;

public class CircleLockedFeedViewFactory implements FeedViewFactory {
    private Context context;
    private CircleLockInfo lockInfo;

    public CircleLockedFeedViewFactory(Context context) {
        this.context = context;
        this.lockInfo = lockInfo;
    }

    @Override
    public View createView(Feed feed, View view, ViewGroup parent) {
        if (view == null) view = new CircleLockedFeedCardView(context);

        // The cast assumes a recycled view came from this factory. A view of another card type
        // would throw ClassCastException, so recycling must be kept per feed type.
        CircleLockedFeedCardView circleLockedFeedCardView = (CircleLockedFeedCardView) view;
        circleLockedFeedCardView.bindLockInfo(feed.getCircleLockInfo());
    	return view;
    }
}
