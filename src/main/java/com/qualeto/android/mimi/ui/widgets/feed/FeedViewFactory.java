/*
 * Builds or recycles the list view for one feed given a convert view.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.secret.Feed;

public interface FeedViewFactory {
    public View createView(Feed feed, View convertView, ViewGroup parent);
}
