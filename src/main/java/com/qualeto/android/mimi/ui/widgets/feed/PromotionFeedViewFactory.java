/*
 * Supplies promotion cards. A recycled view is reused or a PromotionCardView is created, and the
 * feed's promotion is bound on every call, so a reused card shows the current promotion.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.ui.widgets.secret.PromotionCardView;

public class PromotionFeedViewFactory implements FeedViewFactory {
    private Context context;

    public PromotionFeedViewFactory(Context context) {
        this.context = context;
    }

    @Override
    public View createView(Feed feed, View view, ViewGroup parent) {
        if (view == null) view = new PromotionCardView(context);
        ((PromotionCardView) view).bind(feed.getPromotion());
    	return view;
    }
    
}
