/*
 * Builds and binds cards for secret feeds. The click listener, feed type and set of expanded
 * secret ids come in through setters. They are kept on the factory and applied to every card bound
 * afterwards, so they should be set before the list asks for views. The marked secret id is read
 * from user preferences on every call.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.widgets.secret.SecretCardView;

import java.util.Set;

public class SecretFeedViewFactory implements FeedViewFactory {
    private Context context;

    private SecretCardView.SecretCardClickListener clickListener;
    private FeedType feedType;
    /**
     * The set is held by reference, so ids added to or removed from it later change folding on the
     * next bind.
     */
    private Set<String> expandedSecretIds;
    private PreferenceStore preferences;

    public SecretFeedViewFactory(Context context) {
        this.context = context;
        preferences = AppModels.getInstance().getPreferenceStore();
    }

    @Override
    public View createView(Feed feed, View view, ViewGroup parent) {
        if (view == null) view = new SecretCardView(context);

        SecretCardView secretCardView = (SecretCardView) view;
        // Marked secret.
        boolean isMarked = false;
        // Only the ALL feed type can mark a card. The secret whose id equals the stored
        // mark_secret_id preference is marked, and when nothing is stored the default null matches
        // no non-null id.
        if (feed.getFeedType() == FeedType.ALL) {
            isMarked = org.apache.commons.lang.StringUtils.equals(feed.getSecret().getId(), preferences.getUserValue(String.class, "mark_secret_id", null));
        }

        ((SecretCardView) view).setOnSecretCardClickListener(clickListener);

        // While no id set has been given, isFolded is always false.
        boolean isFolded = expandedSecretIds != null && !expandedSecretIds.contains(feed.getSecret().getId());
        secretCardView.bindSecret(feed.getSecret(), feedType, isMarked, isFolded);

        return view;
    }

    public void setClickListener(SecretCardView.SecretCardClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setFeedType(FeedType feedType) {
        this.feedType = feedType;
    }

    public void setExpandedSecretIds(Set<String> expandedSecretIds) {
        this.expandedSecretIds = expandedSecretIds;
    }
}
