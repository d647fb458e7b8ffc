/*
 * Builds or recycles a SurveyCardView for a feed row. It hands the card the provider's shared
 * click listener, then binds the feed's survey together with the feed's own type.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.secret.Feed;

public class SurveyViewProvider implements FeedViewFactory {

    private Context context;
    private SurveyCardView.OnSurveyCardClickListener surveyCardClickListener;

    public SurveyViewProvider(Context context) {
        this.context = context;
    }

    @Override
    public View createView(Feed feed, View convertView, ViewGroup container) {
        View view = convertView == null ? new SurveyCardView(context) : convertView;
        final SurveyCardView surveyCardView = (SurveyCardView)view;
        // The listener is set before bind on every call, so a recycled card picks up the current
        // one. If setSurveyCardClickListener was never called, the card gets null.
        surveyCardView.setOnSurveyCardClickListener(surveyCardClickListener);
        surveyCardView.bind(feed.getSurvey(),feed.getFeedType());
        return view;
    }

    public void setSurveyCardClickListener(SurveyCardView.OnSurveyCardClickListener surveyCardClickListener) {
        this.surveyCardClickListener = surveyCardClickListener;
    }

}
