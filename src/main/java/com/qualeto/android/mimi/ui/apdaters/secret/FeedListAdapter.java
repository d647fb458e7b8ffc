/*
 * Supplies the rows of a feed list: it keeps its own list of Feed items and, for each row, asks a
 * FeedViewFactoryRegistry for a factory that builds the row's view. Before delegating, getView
 * passes the adapter's listeners, feed type and expanded secret ids to the factory, chosen by the
 * factory's concrete class. Each setter calls notifyDataSetChanged so the list redraws. The
 * expanded-id setters do so only when the set actually changed. View types follow
 * Feed.FeedItemType, so a recycled convertView comes from a row of the same item type.
 */
package com.qualeto.android.mimi.ui.apdaters.secret;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.widgets.feed.FeedViewFactory;
import com.qualeto.android.mimi.ui.widgets.feed.FeedViewFactoryRegistry;
import com.qualeto.android.mimi.ui.widgets.feed.SecretFeedViewFactory;
import com.qualeto.android.mimi.ui.widgets.feed.SharedSmallCircleViewProvider;
import com.qualeto.android.mimi.ui.widgets.feed.SurveyCardView;
import com.qualeto.android.mimi.ui.widgets.feed.SurveyViewProvider;
import com.qualeto.android.mimi.ui.widgets.secret.SecretCardView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeedListAdapter extends BaseAdapter {
    private Context context;
    private FeedType feedType;
    private SecretCardView.SecretCardClickListener secretListener;
    private SurveyCardView.OnSurveyCardClickListener surveyListener;
    private List<Feed> feeds;
    /**
     * Ids of secrets whose cards are shown expanded. The same set object is handed to each
     * SecretFeedViewFactory in getView.
     */
    private Set<String> expandedSecretIds;
    private FeedViewFactoryRegistry viewFactory;


    /**
     * No survey listener is set here, so survey factories receive null until setSurveyListener is
     * called.
     */
    public FeedListAdapter(Context context, FeedType feedType, SecretCardView.SecretCardClickListener secretListener) {
        this.context = context;
        this.feedType = feedType;
        this.secretListener = secretListener;
        feeds = new ArrayList<Feed>();
        expandedSecretIds = new HashSet<String>();
        viewFactory = new FeedViewFactoryRegistry();
    }

    public void setSurveyListener(SurveyCardView.OnSurveyCardClickListener surveyListener) {
        this.surveyListener = surveyListener;
        notifyDataSetChanged();
    }

    public void setFeeds(List<Feed> newFeeds) {
        // Copies the given items into the adapter's own list, so later changes to the caller's
        // list leave the rows unchanged. A null list throws from addAll.
        feeds.clear();
        feeds.addAll(newFeeds);
        notifyDataSetChanged();
    }

    public void addExpandedSecretId(String id) {
        // Set.add returns false for an id already present, so a duplicate causes no redraw.
        // removeExpandedSecretId skips the redraw in the same way for a missing id.
        if (expandedSecretIds.add(id)) {
            notifyDataSetChanged();
        }
    }

    public void removeExpandedSecretId(String id) {
        if (expandedSecretIds.remove(id)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return feeds.size();
    }

    @Override
    public Object getItem(int i) {
        return getFeed(i);
    }

    public Feed getFeed(int i) {
        return feeds.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is only the position, so it does not follow an item when setFeeds reorders or
        // replaces the list.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per FeedItemType constant. getItemViewType returns the constant's
        // ordinal, which always lies between 0 and this count minus one.
        return Feed.FeedItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getFeed(position).getFeedItemType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Feed feed = getFeed(position);
        // The factory is set up on every getView call, so later changes to the listeners, feed
        // type or expanded secret ids apply to the next rows that are built.
        FeedViewFactory factory = viewFactory.getFactory(context, feed);
        if (factory instanceof SecretFeedViewFactory) {
            SecretFeedViewFactory f = ((SecretFeedViewFactory) factory);
            f.setClickListener(secretListener);
            f.setFeedType(feedType);
            // The factory gets the adapter's live expandedSecretIds set, so later add and remove calls
            // change what it sees.
            f.setExpandedSecretIds(expandedSecretIds);
        } else if (factory instanceof SurveyViewProvider) {
            ((SurveyViewProvider) factory).setSurveyCardClickListener(surveyListener);
        } else if (factory instanceof SharedSmallCircleViewProvider) {
            ((SharedSmallCircleViewProvider) factory).setFeedType(feedType);
        }
        return factory.createView(feed, convertView, parent);
    }

}
