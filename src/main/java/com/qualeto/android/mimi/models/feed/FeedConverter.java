/*
 * Wraps mobile feed entries and already-parsed items into Feed objects for one feed module. Each
 * Feed takes its feed type and type id from the module, then gets an item type and item chosen by
 * the entry's runtime class: secret, survey or circle tags. The two build methods produce the same
 * shape from existing Secret or Survey objects without parsing.
 */
package com.qualeto.android.mimi.models.feed;

import com.qualeto.android.mimi.models.entities.CircleTags;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.Feed.FeedItemType;
import com.qualeto.android.mimi.models.entities.secret.FeedDisplayReason;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.survey.Survey;
import com.qualeto.mimi.model.domain.mobile.MobileCircleLabels;
import com.qualeto.mimi.model.domain.mobile.MobileFeed;
import com.qualeto.mimi.model.domain.mobile.MobileSecret;
import com.qualeto.mimi.model.domain.mobile.MobileSurvey;

import java.util.ArrayList;
import java.util.List;

public class FeedConverter {
	public static List<Feed> parseFeeds(FeedModule feedModule,
			List<MobileFeed> mobileFeeds) {
		List<Feed> feeds = new ArrayList<Feed>();
		// Null input gives an empty list; each element yields exactly one Feed, so the output
		// keeps the input's length and order.
		if (mobileFeeds != null) {
			for (MobileFeed mobileFeed : mobileFeeds) {
				feeds.add(parseFeed(feedModule, mobileFeed));
			}
		}
		return feeds;
	}

	private static Feed parseFeed(FeedModule feedModule,
			MobileFeed mobileFeed) {
		Feed feed = new Feed();
		feed.setFeedType(feedModule.getFeedType());
		feed.setFeedTypeId(feedModule.getFeedTypeId());
		// A null entry, or one of any other class, matches no branch and leaves the Feed without
		// item type or item, yet it is still returned.
		if (mobileFeed instanceof MobileSecret) {
			final MobileSecret mobileSecret = (MobileSecret) mobileFeed;
			feed.setFeedItemType(FeedItemType.SECRET);
			feed.setFeedItem(Secret.parseSecret(mobileSecret));
			feed.setSource(mobileSecret.getSource());
			feed.setFeedDisplayReason(FeedDisplayReason.parseFeedDisplayReason(mobileSecret.getMobileFeedDisplayReason()));
		} else if (mobileFeed instanceof MobileSurvey) {
			final MobileSurvey mobileSurvey = (MobileSurvey) mobileFeed;
			feed.setFeedItemType(FeedItemType.SURVEY);
			// Survey feeds set no source or display reason, unlike secret feeds.
			feed.setFeedItem(Survey.parse(mobileSurvey));
		} else if (mobileFeed instanceof MobileCircleLabels) {
			final MobileCircleLabels mobileCircleLabels = (MobileCircleLabels) mobileFeed;
			feed.setFeedItemType(FeedItemType.CIRCLE_TAG);
			feed.setFeedItem(CircleTags.parse(mobileCircleLabels));
		}
		return feed;
	}

	public static Feed buildSecretFeed(FeedModule feedModule, Secret secret) {
		Feed feed = new Feed();
		feed.setFeedType(feedModule.getFeedType());
		feed.setFeedTypeId(feedModule.getFeedTypeId());
		feed.setFeedItemType(FeedItemType.SECRET);
		feed.setFeedItem(secret);
		// Source and display reason come from the Secret itself, matching what the secret branch
		// of parseFeed reads from the mobile entry.
		feed.setSource(secret.getSource());
		feed.setFeedDisplayReason(secret.getFeedDisplayReason());
		return feed;
	}
	
	public static Feed buildSurveyFeed(FeedModule feedModule, Survey survey) {
		Feed feed = new Feed();
		feed.setFeedType(feedModule.getFeedType());
		feed.setFeedTypeId(feedModule.getFeedTypeId());
		feed.setFeedItemType(FeedItemType.SURVEY);
		feed.setFeedItem(survey);
		return feed;
	}
}
