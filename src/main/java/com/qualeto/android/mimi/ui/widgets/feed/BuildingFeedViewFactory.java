/*
 * Supplies the card for building-type feeds. A recycled view is returned unchanged, otherwise a
 * new BuildingFeedCardView is made, and nothing from the feed is bound to it.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.ui.widgets.secret.BuildingFeedCardView;

public class BuildingFeedViewFactory implements FeedViewFactory {
    private Context context;

    public BuildingFeedViewFactory(Context context) {
        this.context = context;
    }

    @Override
    public View createView(Feed feed, View view, ViewGroup parent) {

        return view != null ? view : new BuildingFeedCardView(context);
    }
}
