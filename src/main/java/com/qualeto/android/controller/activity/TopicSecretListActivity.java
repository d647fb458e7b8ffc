/*
 * Shows the secrets feed for one topic by filling in the hooks of the shared discover list screen
 * with calls keyed by the topic id. The id comes from the launching intent, and the title comes
 * from the topic that discoverManager holds for it. Load, refresh and load-more go through
 * discoverManager with that id. Removals and updates change both the manager's topic data and the
 * on-screen adapter.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.model.domain.DiscoverRequestType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.mimi.model.domain.mobile.MobileTopic;

public class TopicSecretListActivity extends BaseDiscoverSecretListActivity {
	private static final String EXTRA_TOPIC_ID = "topicId";
	private String topicId;

	public static void startFrom(Context context, String topicId) {
		Intent intent = new Intent(context, TopicSecretListActivity.class);
		intent.putExtra(EXTRA_TOPIC_ID, topicId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the overridden hooks below already have the id if the base
		// class calls them during creation.
		topicId = getIntent().getExtras().getString(EXTRA_TOPIC_ID);
		super.onCreate(savedInstanceState);
		MobileTopic topic = discoverManager.getTopic(topicId);
		setTitle(topic.getName());
	}

	@Override
	protected void load() {
		discoverManager.loadTopicSecrets(topicId);
	}

	@Override
	protected void refresh() {
		discoverManager.refreshTopicSecrets(topicId);
	}

	@Override
	protected void loadMore() {
		discoverManager.loadMoreTopicSecrets(topicId);
	}

	@Override
	protected boolean enableLoadMore() {
		// Paging is always on for topic feeds.
		return true;
	}

	@Override
	protected DiscoverRequestType requestType() {
		return DiscoverRequestType.TOPIC_FEED;
	}

	@Override
	protected void removeSecretById(String secretId) {
		// Removes the secret both from the manager's per-topic data and from the adapter, so the
		// list and the stored feed stay in step.
		discoverManager.removeSecretByTopicId(topicId, secretId);
		adapter.remove(secretId);
	}

	@Override
	protected void updateSecret(Secret secret) {
		discoverManager.updateTopicSecret(topicId, secret);
		adapter.update(secret);
	}
}
