/*
 * Keeps one FeedModule per FeedType in memory and rebuilds a module on a cache miss from several
 * sources. Flags, counts, timestamp and page mark come from private preferences, secrets from
 * FeedDao, and guidances and promotions from their own DAOs. saveFeedModule writes the same pieces
 * back through the same split. Secret edits change the cached lists first and then SecretDao.
 */
package com.qualeto.android.model.service;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.dao.FeedDao;
import com.qualeto.android.model.dao.GuidanceDao;
import com.qualeto.android.model.dao.PromotionDao;
import com.qualeto.android.model.dao.SecretDao;
import com.qualeto.android.model.domain.FeedModule;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import roboguice.RoboGuice;

public class FeedModuleService {

	private static FeedModuleService instance;

	private HashMap<FeedType, FeedModule> feedModuleCache = new HashMap<FeedType, FeedModule>();

	/**
	 * Resolved through RoboGuice when the singleton is built, so MainApplication.getContext must
	 * already return a context before the first getInstance call.
	 */
	private PreferencesHelper prefHelper = RoboGuice.getInjector(MainApplication.getContext())
			.getInstance(PreferencesHelper.class);
	private FeedDao feedDao = new FeedDao();
	private SecretDao secretDao = new SecretDao();
	private GuidanceDao guidanceDao = new GuidanceDao();
	private PromotionDao promotionDao = new PromotionDao();

	/**
	 * These keys carry no feed-type prefix, so a single stored value is shared by every feed
	 * type's module.
	 */
	private static final String PREF_BUILDING_FEED = "buildingFeed";
	private static final String PREF_SMALL_CIRCLE = "smallCircle";
	private static final String PREF_NUM_HIDES = "numHides";
	private static final String PREF_CONTACT_AUTHORIZATION_STATE = "contactAuthorizationState";
	private static final String PREF_ALLOW_CONVERSATION = "allowConversation";
	// stored per feed type as feedType + "timestamp"
	private static final String PREF_TIMESTAMP = "timestamp";

	/**
	 * Appended to the feed type's string form, like PREF_TIMESTAMP, so each feed type keeps its
	 * own page mark.
	 */
	private static final String PREF_PAGE_MARK = "pageMark";

	private FeedModuleService() {
	}

	public static FeedModuleService getInstance() {
		if (instance == null) {
			instance = new FeedModuleService();
		}
		return instance;
	}

	public FeedModule getFeedModule(FeedType feedType) {
		FeedModule feedModule = feedModuleCache.get(feedType);
		if (feedModule == null) {
			feedModule = getFromDao(feedType);
			putFeedModule(feedModule);
		}
		return feedModule;
	}

	/**
	 * Scans cached modules in map order and takes the first secret with this id. The inner break
	 * leaves only the list loop, so the outer check stops the type loop. The database is asked
	 * only when no cached list matched.
	 */
	public Secret querySecretById(String secretId) {
		Secret secret = null;
		if (!feedModuleCache.isEmpty()) {
			Set<FeedType> set = feedModuleCache.keySet();
			for (FeedType type : set) {
				List<Secret> secrets = feedModuleCache.get(type).getSecrets();
				for (Secret candidate : secrets) {
					if (candidate.getId().equals(secretId)) {
						secret = candidate;
						break;
					}
				}
				if (secret != null) {
					break;
				}
			}
		}
		// not in the cache: fall back to the database
		if (secret == null) {
			secret = secretDao.querySecretById(secretId);
		}
		return secret;
	}

	public void putFeedModule(FeedModule feedModule) {
		feedModuleCache.put(feedModule.getFeedType(), feedModule);
	}

	/**
	 * Order: cache, then preferences, feed rows, secrets, guidances and promotions.
	 */
	public void saveFeedModule(FeedModule feedModule) {
		putFeedModule(feedModule);
		saveFeedModuleBasic(feedModule);
		feedDao.createOrUpdate(feedModule, true);
		secretDao.createOrUpdate(feedModule.getSecrets());
		guidanceDao.update(feedModule.getGuidances());
		promotionDao.update(feedModule.getPromotions());
	}

	/**
	 * Precondition: this type must be cached. The matching list slot is replaced by targetSecret
	 * itself, so earlier holders of the old object keep its old values. The database write runs
	 * even when no slot matched.
	 */
	public void updateSecret(FeedType feedType, Secret targetSecret) {
		FeedModule feedModule = feedModuleCache.get(feedType);
		int index = -1;
		List<Secret> secrets = feedModule.getSecrets();
		int size = secrets.size();
		for (int i = 0; i < size; i++) {
			Secret secret = secrets.get(i);
			if (secret.getId().equals(targetSecret.getId())) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			secrets.set(index, targetSecret);
		}
		secretDao.createOrUpdate(targetSecret);
	}

	/**
	 * 更新secret，将它在缓存，库内全部更新一遍
	 * 
	 * @param targetSecret
	 */
	public void updateSecret(Secret targetSecret) {
		Set<FeedType> set = feedModuleCache.keySet();
		for (FeedType type : set) {
			List<Secret> secrets = feedModuleCache.get(type).getSecrets();
			if (secrets != null) {
				int size = secrets.size();
				for (int i = 0; i < size; i++) {
					Secret secret = secrets.get(i);
					if (secret.getId().equals(targetSecret.getId())) {
						secrets.set(i, targetSecret);
						break;
					}
				}
			}
		}
		secretDao.createOrUpdate(targetSecret);
	}
	
	/**
	 * Removes the first secret with this id from each cached list, then deletes the row even when
	 * no cache held it.
	 */
	public void removeSecretById(String secretId) {
		Set<FeedType> set = feedModuleCache.keySet();
		for (FeedType type : set) {
			List<Secret> secrets = feedModuleCache.get(type).getSecrets();
			if (secrets != null) {
				int size = secrets.size();
				for (int i = 0; i < size; i++) {
					Secret secret = secrets.get(i);
					if (secret.getId().equals(secretId)) {
						secrets.remove(i);
						break;
					}
				}
			}
		}
		secretDao.deleteById(secretId);
	}

	/**
	 * Prepends the secret to the cached ALL list and to the cached list of feedType. If feedType
	 * is ALL, only that one entry matches, so the secret is added once. Uncached types and null
	 * lists are skipped and receive it only through secretDao.add.
	 */
	public void addSecret(Secret targetSecret, FeedType feedType) {
		Set<FeedType> set = feedModuleCache.keySet();
		for (FeedType type : set) {
			if (type == FeedType.ALL || type == feedType) {
				FeedModule feedModule = feedModuleCache.get(type);
				List<Secret> secrets = feedModule.getSecrets();
				if (secrets != null) {
					secrets.add(0, targetSecret);
				}
			}
		}
		secretDao.add(targetSecret);
	}

	/**
	 * Empties and drops the cache map and nulls the singleton, so the next getInstance call builds
	 * a new service.
	 */
	public void clear() {
		feedModuleCache.clear();
		feedModuleCache = null;
		instance = null;
	}

	private FeedModule getFromDao(FeedType feedType) {
		FeedModule feedModule = new FeedModule();
		feedModule.setFeedType(feedType);
		/** 获取BASIC */
		updateFeedModuleBasic(feedModule);
		/** 获取secrets */
		updateFeedModuleSecrets(feedModule);
		/** 获取guidance */
		updateFeedModuleGuidance(feedModule);
		/** 获取promotions */
		updateFeedModulePromotions(feedModule);
		return feedModule;
	}

	/**
	 * Defaults passed to getPrivate are false for the two flags, null for numHides and
	 * allowConversation, 0 for the authorization state and timestamp, and an empty string for the
	 * page mark. Only the timestamp and page-mark keys include the feed type.
	 */
	private void updateFeedModuleBasic(FeedModule feedModule) {
		feedModule.setBuildingFeed(prefHelper.getPrivate(Boolean.class, PREF_BUILDING_FEED, false));
		feedModule.setSmallCircle(prefHelper.getPrivate(Boolean.class, PREF_SMALL_CIRCLE, false));
		feedModule.setNumHides(prefHelper.getPrivate(Integer.class, PREF_NUM_HIDES, null));
		feedModule.setAllowConversation(prefHelper.getPrivate(Boolean.class, PREF_ALLOW_CONVERSATION, null));
		feedModule.setContactAuthorizationState(prefHelper.getPrivate(int.class, PREF_CONTACT_AUTHORIZATION_STATE, 0));
		feedModule.setTimestamp(prefHelper.getPrivate(long.class, feedModule.getFeedType() + PREF_TIMESTAMP, 0L));
		feedModule.setPageMark(prefHelper.getPrivate(String.class, feedModule.getFeedType() + PREF_PAGE_MARK, ""));
	}

	/**
	 * Must use the same keys as updateFeedModuleBasic, or saved values would not be found when a
	 * module is rebuilt.
	 */
	private void saveFeedModuleBasic(FeedModule feedModule) {
		prefHelper.savePrivate(feedModule.getBuildingFeed(), PREF_BUILDING_FEED);
		prefHelper.savePrivate(feedModule.getSmallCircle(), PREF_SMALL_CIRCLE);
		prefHelper.savePrivate(feedModule.getNumHides(), PREF_NUM_HIDES);
		prefHelper.savePrivate(feedModule.getAllowConversation(), PREF_ALLOW_CONVERSATION);
		prefHelper.savePrivate(feedModule.getContactAuthorizationState(), PREF_CONTACT_AUTHORIZATION_STATE);
		prefHelper.savePrivate(feedModule.getTimestamp(), feedModule.getFeedType() + PREF_TIMESTAMP);
		prefHelper.savePrivate(feedModule.getPageMark(), feedModule.getFeedType() + PREF_PAGE_MARK);
	}

	/**
	 * When Utils.isEmpty reports no rows, the module keeps the list it was constructed with.
	 */
	private void updateFeedModuleSecrets(FeedModule feedModule) {
		List<Secret> secrets = feedDao.get(feedModule.getFeedType());
		if (!Utils.isEmpty(secrets))
			feedModule.setSecrets(secrets);
	}

	private void updateFeedModuleGuidance(FeedModule feedModule) {
		feedModule.setGuidances(guidanceDao.getAll()); 
	}

	private void updateFeedModulePromotions(FeedModule feedModule) {
		feedModule.setPromotions(promotionDao.getAll());
	}

}
