/*
 * Supplies guidance cards. It creates a GuidanceCardView only when no view is recycled and binds
 * the whole feed on every call. A recycled view must already be a GuidanceCardView or the cast
 * fails.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.ui.widgets.secret.GuidanceCardView;

public class GuidanceFeedViewFactory implements FeedViewFactory {
    private Context context;

    public GuidanceFeedViewFactory(Context context) {
        this.context = context;
    }

    @Override
    public View createView(Feed feed, View view, ViewGroup parent) {
        if (view == null) view = new GuidanceCardView(context);
        GuidanceCardView guidanceCardView = (GuidanceCardView) view;
        guidanceCardView.bind(feed);
    	return view;
    }
}
