/*
 * Supplies the card shown for the contact-unauthorized state. It reuses or creates a
 * ContactUnauthorizedCardView and pushes the feed's authorization state into it on every call, so
 * a recycled card always shows the state of the feed now being displayed.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.ui.widgets.secret.ContactUnauthorizedCardView;

public class ContactUnauthorizedFeedViewFactory implements FeedViewFactory {
    private Context context;

    public ContactUnauthorizedFeedViewFactory(Context context) {
        this.context = context;
    }

    @Override
    public View createView(Feed feed, View view, ViewGroup parent) {
        if (view == null) view = new ContactUnauthorizedCardView(context);
        ContactUnauthorizedCardView contactUnauthorizedCardView = (ContactUnauthorizedCardView) view;
        contactUnauthorizedCardView.updateRepairState(feed.getContactAuthorizationState());
    	return view;
    }
}
