package com.qualeto.android.model.entity;

import com.qualeto.android.model.domain.FeedType;

/**
 * One row of the feed table with its secret, as read by FeedDao.
 */
public class Feed {
	private long id;
	private FeedType feedType;
	private String source;
	private Secret secret;

	public void setId(long id) {
		this.id = id;
	}

	public void setFeedType(FeedType feedType) {
		this.feedType = feedType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Secret getSecret() {
		return secret;
	}

	public void setSecret(Secret secret) {
		this.secret = secret;
	}
}
