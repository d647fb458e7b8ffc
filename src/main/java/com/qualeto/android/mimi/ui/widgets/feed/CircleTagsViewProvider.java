/*
 * Builds or recycles the feed row that shows a circle's tag card, binds the feed's CircleTags to
 * it and sends taps either to the circle-tags screen or to the secret list for a single tag.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.CircleTags;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.CircleTagsActivity;
import com.qualeto.android.mimi.ui.activities.TagSecretListActivity;

public class CircleTagsViewProvider implements FeedViewFactory {

    private Context context;

    public CircleTagsViewProvider(Context context) {
        this.context = context;
    }

    @Override
    public View createView(Feed feed, View convertView, ViewGroup container) {
        // A non-null convertView is reused as is and cast to CircleTagsCardView, so the adapter
        // must only pass back views that this provider created.
        View view = convertView == null ? new CircleTagsCardView(context) : convertView;
        final CircleTagsCardView circleTagsCardView = (CircleTagsCardView) view;
        // The card counts as first in the list in every feed type but ALL.
        boolean isFirstInList = feed.getFeedType() != FeedType.ALL;
        circleTagsCardView.bind(feed.getCircleTags(), isFirstInList);
        // The listener is replaced on every call, so a recycled card never keeps callbacks from an
        // earlier row. Both targets start from the provider's context, not from the card's.
        circleTagsCardView.setOnCircleTagsCardViewClickListener(new CircleTagsCardView.OnCircleTagsCardViewClickListener() {
            @Override
            public void onCardClick(CircleTags circleTags) {
                CircleTagsActivity.start(context, circleTags);
            }

            @Override
            public void onTagClick(Circle circle, String tagName) {
                TagSecretListActivity.start(context, circle, tagName);
            }
        });
        return view;
    }
}
