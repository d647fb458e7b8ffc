/*
 * Pairs the feed type with the circle picked in the circle selector; it implements Serializable
 * and is built by CircleSelectorPopup for its host.
 */
package com.qualeto.android.mimi.ui.widgets;

import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.FeedType;

import java.io.Serializable;

public class FeedCircleSelection implements Serializable {

	private static final long serialVersionUID = 2209897315540083655L;

	private FeedType feedType;
	private Circle circle;
	
	public FeedCircleSelection(FeedType feedType, Circle circle) {
		this.feedType = feedType;
		this.circle = circle;
	}

	public FeedType getFeedType() {
		return feedType;
	}

	public Circle getCircle() {
		return circle;
	}
}
