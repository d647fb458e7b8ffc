/*
 * Keeps each feed page's list in memory, keyed by page id and backed by a FeedDao table, and
 * notifies observers with that page id when a page changes. getFeeds loads a page from the DAO on
 * first use and runs it through FeedListBuilder. Every other method then changes that same list
 * object in place, so a caller holding the list sees later changes. loadFeeds gives each incoming
 * feed an order time and sends it to replace, prepend or append; each of these saves the linked
 * secrets, surveys and circles to their caches, filters again, upserts and notifies. removeSecret
 * and blockSecret remove a secret from every page held in memory.
 */
package com.qualeto.android.mimi.models.cache.impl;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.FeedColorizer;
import com.qualeto.android.mimi.models.FeedListBuilder;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.secret.FeedDao;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.survey.Survey;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedCache extends ObservableCache {

	/**
	 * Each page's list is created once in getFeeds and never replaced in this class, only cleared
	 * and refilled, so the map entry and any list already returned to a caller stay the same
	 * object.
	 */
	private Map<String, List<Feed>> feedsByPage = new HashMap<String, List<Feed>>();
	private FeedDao feedDao;

	public FeedCache(SQLiteDatabase db) {
		feedDao = new FeedDao(db);
	}

	public void updateContactAuthorization(FeedModule feedModule, int state) {
		feedModule.getHomeExtra().setContactAuthorizationState(state);

		// Setting the state alone changes nothing visible; the page must be filtered again so
		// buildModuleFeeds sees the new state. No observers are notified here, unlike markUpdated.
		applyFilter(feedModule, getFeeds(feedModule));
	}

	public void markUpdated(FeedModule feedModule) {
		applyFilter(feedModule, getFeeds(feedModule));
		notifyObservers(ChangeType.BATCH_UPDATE, feedModule.getPageId());
	}

	public List<Feed> getFeeds(FeedModule module) {
		String pageId = module.getPageId();

		// A page whose DAO query returns an empty list is still stored, so it is not queried
		// again; the filter runs before the put, so stored lists are always filtered.
		if (!feedsByPage.containsKey(module.getPageId())) {
			List<Feed> feeds = feedDao.findByType(module.getFeedType(), module.getFeedTypeId());
			applyFilter(module, feeds);
			feedsByPage.put(pageId, feeds);
		}

		return feedsByPage.get(pageId);
	}

	/**
	 * This only deletes stored rows. Pages already held in feedsByPage stay in memory, so their
	 * secrets are loaded first: a feed read from a stored row holds only the secret's id, and
	 * ClearCacheTask clears the secret cache next.
	 */
	public void clear() {
		for (List<Feed> feeds : feedsByPage.values()) {
			for (Feed feed : feeds) {
				if (feed.getFeedItemType() == Feed.FeedItemType.SECRET) {
					feed.getSecret();
				}
			}
		}
		feedDao.deleteAll();
	}

	public int indexOfSmallCircle(FeedModule module) {
		List<Feed> feeds = getFeeds(module);

		for (int i = 0; i < feeds.size(); i++) {
			if (feeds.get(i).getFeedItemType() == Feed.FeedItemType.SMALL_CIRCLE) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Feeds get descending order times in their given order. RELOAD at 1000 with three feeds gives
	 * 1000, 999, 998; a LOAD_MORE after that starts from the last cached value, so the first
	 * appended feed also gets 998, then 997.
	 */
	public void loadFeeds(FeedModule module, List<Feed> feeds, LoadType loadType) {
		long orderTime = System.currentTimeMillis();
		if (loadType == LoadType.LOAD_MORE) {
			List<Feed> cachedFeeds = getFeeds(module);
			if (!AppUtils.isCollectionEmpty(cachedFeeds)) {
				Feed lastFeed = cachedFeeds.get(cachedFeeds.size() - 1);
				orderTime = lastFeed.getOrderTime();
			}
		}
		for (Feed f : feeds) {
			f.setOrderTime(orderTime);
			orderTime--;
		}

		// Only RELOAD and REFRESH stamp the module timestamp; LOAD_MORE and any other load type
		// fall through to append.
		if (loadType == LoadType.RELOAD) {
			module.setTimestamp(System.currentTimeMillis());
			replaceFeeds(module, feeds);
		} else if (loadType == LoadType.REFRESH) {
			module.setTimestamp(System.currentTimeMillis());
			prependFeeds(module, feeds);
		} else {
			appendFeeds(module, feeds);
		}
	}

	private void replaceFeeds(FeedModule module, List<Feed> feeds) {
		List<Feed> feedsToReplace = getFeeds(module);

		// If the caller passed the cached list itself, clearing it would also empty the source, so
		// the copy is skipped and the list is only filtered again.
		if (feedsToReplace != feeds) {
			feedsToReplace.clear();
			feedsToReplace.addAll(feeds);
		}

		// Circles, secrets and surveys are saved before filtering, and the DAO gets the caller's
		// unfiltered list, so stored rows can include feeds the in-memory page hides.
		saveRelated(feeds);
		applyFilter(module, feedsToReplace);
		// The delete runs before the upsert so that stored rows of this type that are missing from
		// the new list are dropped.
		feedDao.deleteByType(module.getFeedType(), module.getFeedTypeId());
		feedDao.upsertAll(feeds);
		notifyObservers(ChangeType.BATCH_UPDATE, module.getPageId());
	}

	private void prependFeeds(FeedModule module, List<Feed> feeds) {
		List<Feed> toInsert = getFeeds(module);

		// Fresh feeds for which StringUtils.equals returns true against a cached SECRET feed's extra are
		// removed from the caller's list, which must therefore be modifiable. Feeds dropped here
		// are not saved or upserted.
		if (toInsert != feeds) {
			for (Feed cachedFeed : toInsert) {
				if (cachedFeed.getFeedItemType() == Feed.FeedItemType.SECRET) {
					Iterator<Feed> freshIterator = feeds.iterator();
					while (freshIterator.hasNext()) {
						Feed freshFeed = freshIterator.next();
						if (org.apache.commons.lang.StringUtils.equals(freshFeed.getExtra(), cachedFeed.getExtra())) {
							freshIterator.remove();
						}
					}

				}
			}
			// Surviving fresh feeds go in front of the cached ones, in their given order.
			toInsert.addAll(0, feeds);
		}

		saveRelated(feeds);
		// The whole page is filtered again, not only the new feeds, because the merged list is
		// what buildModuleFeeds sees.
		applyFilter(module, toInsert);
		feedDao.upsertAll(feeds);
		notifyObservers(ChangeType.BATCH_UPDATE, module.getPageId());
	}

	private void appendFeeds(FeedModule module, List<Feed> feeds) {
		List<Feed> toInsert = getFeeds(module);

		if (toInsert != feeds) {
			toInsert.addAll(feeds);
		}

		saveRelated(feeds);
		// getFeeds returns the same list object as toInsert, so this filters the merged page.
		applyFilter(module, getFeeds(module));
		feedDao.upsertAll(feeds);
		notifyObservers(ChangeType.BATCH_UPDATE, module.getPageId());
	}

	/**
	 * The result is copied back into the given list rather than returned, which keeps the list
	 * held in feedsByPage. If buildModuleFeeds returned the same list object, the clear would
	 * empty it.
	 */
	private void applyFilter(FeedModule module, List<Feed> feeds) {
		List<Feed> visibleFeeds = FeedListBuilder.buildModuleFeeds(feeds, module);
		feeds.clear();
		feeds.addAll(visibleFeeds);
	}

	/**
	 * Removes at most one matching entry per page because of the break, but the DAO delete goes by
	 * secret id. Pages are collected and notified only after every page has been scanned.
	 */
	public void removeSecret(String secretId) {
		List<String> pagesNotified = new ArrayList<String>();
		for (String key : feedsByPage.keySet()) {
			List<Feed> feeds = feedsByPage.get(key);
			Iterator<Feed> i = feeds.iterator();
			
			while (i.hasNext()) {
				Feed feed = i.next();
				if (feed.getFeedItemType() == Feed.FeedItemType.SECRET) {
					if (org.apache.commons.lang.StringUtils.equals(feed.getSecret().getId(), secretId)) {
						pagesNotified.add(feed.getPageId());
						i.remove();
						// Colors are assigned again because removing an entry shifts the items
						// that follow it.
						FeedColorizer.assignBackgroundColors(feeds);
						break;
					}
				}
			}
		}

		// The rows are deleted even when no page in memory held the secret; no observers are
		// notified in that case.
		feedDao.deleteBySecretId(secretId);

		for (String pageId : pagesNotified) {
			notifyObservers(ChangeType.BATCH_UPDATE, pageId);
		}
	}

	public void blockSecret(boolean blocked, Secret secret) {
		List<String> pagesNotified = new ArrayList<String>();
		for (String key : feedsByPage.keySet()) {
			List<Feed> feeds = feedsByPage.get(key);
			Iterator<Feed> i = feeds.iterator();
			
			while (i.hasNext()) {
				Feed feed = i.next();
				if (feed.getFeedItemType() == Feed.FeedItemType.SECRET) {
					if (org.apache.commons.lang.StringUtils.equals(feed.getSecret().getId(), secret.getId())) {
						pagesNotified.add(feed.getPageId());
						i.remove();
						FeedColorizer.assignBackgroundColors(feeds);
						break;
					}
				}
			}
		}

		// Unblocking only removes the secret from the pages; nothing is added back. prependFeeds
		// already notifies the blocked page, so that page gets a second notification from the loop
		// below.
		if (blocked) {
			FeedModule blockedModule = AppModels.getInstance().getFeedModuleCache().getFeedModule(FeedType.BLOCKED, "");
			List<Feed> blockedFeeds = new ArrayList<Feed>();
			blockedFeeds.add(new Feed(FeedType.BLOCKED, "", Feed.FeedItemType.SECRET, secret, secret.getSource()));
			prependFeeds(blockedModule, blockedFeeds);
			pagesNotified.add(blockedModule.getPageId());
		}

		for (String pageId : pagesNotified) {
			notifyObservers(ChangeType.BATCH_UPDATE, pageId);
		}
	}

	/**
	 * Only SURVEY and SECRET items add anything; other item types are skipped. Author orgs and
	 * circles from both go into one list, and each cache is called only when its list is
	 * non-empty.
	 */
	private void saveRelated(List<Feed> feeds) {
		List<Secret> secrets = new ArrayList<Secret>();
		List<Survey> surveys = new ArrayList<Survey>();
		List<Circle> orgList = new ArrayList<Circle>();

		for (Feed f : feeds) {
			switch (f.getFeedItemType()) {
			case SURVEY:
				Survey survey = f.getSurvey();
				surveys.add(survey);

				if (survey.getAuthorOrg() != null) {
					orgList.add(survey.getAuthorOrg());
				}

				if (survey.getCircle() != null) {
					orgList.add(survey.getCircle());
				}

				break;
			case SECRET:
				Secret secret = f.getSecret();
				secrets.add(secret);

				if (secret.getAuthorOrg() != null) {
					orgList.add(secret.getAuthorOrg());
				}

				if (secret.getCircle() != null) {
					orgList.add(secret.getCircle());
				}

				break;
			}
		}

		if (!AppUtils.isCollectionEmpty(orgList)) {
			AppModels.getInstance().getCircleCache().saveCircles(orgList);
		}
		if (!AppUtils.isCollectionEmpty(secrets)) {
			AppModels.getInstance().getSecretCache().saveAll(secrets);
		}
		if (!AppUtils.isCollectionEmpty(surveys)) {
			AppModels.getInstance().getSurveyCache().saveSurveys(surveys);
		}
	}

}
