/*
 * Keeps in-memory caches of discover feed modules keyed by feed type, topic id and organization
 * id, in front of several DAOs. Each getter checks its map first. On a miss it builds a module
 * from the database and stores it in the same map, so later reads return that same object. The
 * save methods refresh the cache before writing feed rows, discover links and secrets. The update
 * and remove methods edit the cached secret lists in place and then write through to the secret
 * table, and clear drops the shared instance that getInstance hands out.
 */
package com.qualeto.android.model.service;

import com.qualeto.android.model.dao.DiscoverSecretDao;
import com.qualeto.android.model.dao.FeedDao;
import com.qualeto.android.model.dao.OrganizationDao;
import com.qualeto.android.model.dao.OrganizationFeedDao;
import com.qualeto.android.model.dao.SecretDao;
import com.qualeto.android.model.domain.BaseFeedModule;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DiscoverSecretService {

	/**
	 * Page size passed to Utils.cut together with the module's secrets in saveSecrets, before the
	 * secrets are written.
	 */
	private static final int PAGE_FEED_SIZE = 20;

	/**
	 * Built lazily by getInstance and set back to null by clear, so the next getInstance call
	 * starts with new, empty maps.
	 */
	private static DiscoverSecretService instance;

	/**
	 * Holds one module per FeedType, keyed by the module's own feed type in putFeedModule, so a
	 * second put for the same type replaces the first.
	 */
	private final HashMap<FeedType, BaseFeedModule> cacheFeedModule = new HashMap<FeedType, BaseFeedModule>();
	/**
	 * Topic id to module, filled either by getFeedModuleByTopicId with a TOPIC module or by
	 * whatever module a caller passes to putTopicFeedModule or saveTopicFeedModule.
	 */
	private HashMap<String, BaseFeedModule> cacheIdToTopicFeedModule = new HashMap<String, BaseFeedModule>();
	/**
	 * Organization id to module, filled either by getFeedModuleByOrgId with an ORGANIZATION module
	 * or by a module passed to putOrgFeedModule or saveOrgFeedModule.
	 */
	private HashMap<String, BaseFeedModule> cacheIdToOrgFeedModule = new HashMap<String, BaseFeedModule>();
	
	private final DiscoverSecretDao discoverSecretDao = new DiscoverSecretDao();
	private final FeedDao feedDao = new FeedDao();
	private final SecretDao secretDao = new SecretDao();
	private final OrganizationFeedDao organizationFeedDao = new OrganizationFeedDao();
	private final OrganizationDao organizationDao = new OrganizationDao();

	private DiscoverSecretService() {
	}

	public static DiscoverSecretService getInstance() {
		if (instance == null) {
			instance = new DiscoverSecretService();
		}
		return instance;
	}

	/**
	 * On a miss the loaded module is cached even when the topic has no stored secrets, because
	 * getFeedModuleByTopicId always returns a new module, so the DAO is not queried again for that
	 * topic.
	 */
	public BaseFeedModule getCacheTopicFeedModule(String topicId) {
		BaseFeedModule feedModule = cacheIdToTopicFeedModule.get(topicId);
		if (feedModule == null) {
			feedModule = getFeedModuleByTopicId(topicId);
			putTopicFeedModule(topicId, feedModule);
		}
		return feedModule;
	}

	/**
	 * Same lookup as for topics, but a miss loads the secrets through
	 * discoverSecretDao.getOrgSecrets into an ORGANIZATION module.
	 */
	public BaseFeedModule getCacheOrgFeedModule(String orgId) {
		BaseFeedModule feedModule = cacheIdToOrgFeedModule.get(orgId);
		if (feedModule == null) {
			feedModule = getFeedModuleByOrgId(orgId);
			putOrgFeedModule(orgId, feedModule);
		}
		return feedModule;
	}

	public void putTopicFeedModule(String topicId, BaseFeedModule feedModule) {
		cacheIdToTopicFeedModule.put(topicId, feedModule);
	}

	public void putOrgFeedModule(String orgId, BaseFeedModule feedModule) {
		cacheIdToOrgFeedModule.put(orgId, feedModule);
	}

	/**
	 * Caches the module first, then deletes the topic's old discover rows before linking the topic
	 * to the ids that feedDao.createOrUpdate returns; the secrets are written last, through
	 * saveSecrets.
	 */
	public void saveTopicFeedModule(String topicId, BaseFeedModule feedModule) {
		putTopicFeedModule(topicId, feedModule);
		discoverSecretDao.deleteByTopicId(topicId);
		List<Long> savedFeedIds = feedDao.createOrUpdate(feedModule, false);
		discoverSecretDao.createOrUpdate(topicId, savedFeedIds);
		saveSecrets(feedModule);
	}

	/**
	 * Same sequence as saveTopicFeedModule, keyed by organization id: cache, delete old rows,
	 * write feeds, link the returned ids, then save the secrets.
	 */
	public void saveOrgFeedModule(String orgId, BaseFeedModule feedModule) {
		putOrgFeedModule(orgId, feedModule);
		discoverSecretDao.deleteByOrgId(orgId);
		List<Long> savedFeedIds = feedDao.createOrUpdate(feedModule, false);
		discoverSecretDao.createOrUpdateByOrgId(orgId, savedFeedIds);
		saveSecrets(feedModule);
	}

	public BaseFeedModule getFeedModule(FeedType feedType) {
		BaseFeedModule feedModule = cacheFeedModule.get(feedType);
		if (feedModule == null) {
			feedModule = getFromDao(feedType);
			putFeedModule(feedModule);
		}
		return feedModule;
	}

	public void putFeedModule(BaseFeedModule feedModule) {
		cacheFeedModule.put(feedModule.getFeedType(), feedModule);
	}

	/**
	 * Unlike the topic and organization saves, this passes true to feedDao. For ORG_SQUARE it
	 * reuses the returned feed ids to store organization feed rows and then saves the
	 * organizations from the module.
	 */
	public void saveFeedModule(BaseFeedModule feedModule) {
		putFeedModule(feedModule);
		List<Long> savedFeedIds = feedDao.createOrUpdate(feedModule, true);
		saveSecrets(feedModule);
		if (feedModule.getFeedType().equals(FeedType.ORG_SQUARE)) {
			organizationFeedDao.save(savedFeedIds, feedModule);
			organizationDao.save(feedModule);
		}
	}

	/**
	 * Precondition: a module for this type must already be cached, because the private
	 * updateSecret reads that module's secret list directly.
	 */
	public void updateSecret(FeedType feedType, Secret targetSecret) {
		BaseFeedModule feedModule = cacheFeedModule.get(feedType);
		updateSecret(feedModule, targetSecret);
	}

	public void updateTopicSecret(String topicId, Secret targetSecret) {
		BaseFeedModule feedModule = cacheIdToTopicFeedModule.get(topicId);
		updateSecret(feedModule, targetSecret);
	}

	public void updateOrgSecret(String orgId, Secret targetSecret) {
		BaseFeedModule feedModule = cacheIdToOrgFeedModule.get(orgId);
		updateSecret(feedModule, targetSecret);
	}

	/**
	 * Removes the first secret with this id from each cached feed-type list, then deletes the row;
	 * the database delete runs even when no cached list held the secret.
	 */
	public void removeSecretById(String secretId) {
		Set<FeedType> set = cacheFeedModule.keySet();
		for (FeedType type : set) {
			List<Secret> secrets = cacheFeedModule.get(type).getSecrets();
			if (secrets != null) {
				int size = secrets.size();
				// The size is read once, and the loop breaks right after remove, so the shrunken
				// list is never indexed past its end.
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
	 * Scans every cached topic module, removes the first secret with this id from each list, then
	 * deletes the secret row.
	 */
	public void removeSecretByTopicId(String topicId, String secretId) {
		Set<String> set = cacheIdToTopicFeedModule.keySet();
		for (String id : set) {
			List<Secret> secrets = cacheIdToTopicFeedModule.get(id).getSecrets();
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
	 * Scans every cached organization module with the same remove-first-match pattern, then
	 * deletes the secret row.
	 */
	public void removeSecretByOrgId(String orgId, String secretId) {
		Set<String> set = cacheIdToOrgFeedModule.keySet();
		for (String id : set) {
			List<Secret> secrets = cacheIdToOrgFeedModule.get(id).getSecrets();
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
	 * Empties and drops the topic-id map and nulls the singleton, so the next getInstance call
	 * builds a new service.
	 */
	public void clear() {
		cacheIdToTopicFeedModule.clear();
		cacheIdToTopicFeedModule = null;
		instance = null;
	}

	/**
	 * Builds a new TOPIC module whose secrets come straight from discoverSecretDao.get for this
	 * topic.
	 */
	private BaseFeedModule getFeedModuleByTopicId(String topicId) {
		BaseFeedModule feedModule = new BaseFeedModule();
		feedModule.setFeedType(FeedType.TOPIC);
		feedModule.setSecrets(discoverSecretDao.get(topicId));
		return feedModule;
	}

	private BaseFeedModule getFeedModuleByOrgId(String orgId) {
		BaseFeedModule feedModule = new BaseFeedModule();
		feedModule.setFeedType(FeedType.ORGANIZATION);
		feedModule.setSecrets(discoverSecretDao.getOrgSecrets(orgId));
		return feedModule;
	}

	/**
	 * Fills in only the feed type and the secrets, leaving every other field of the module at its
	 * constructed value.
	 */
	private BaseFeedModule getFromDao(FeedType feedType) {
		BaseFeedModule feedModule = new BaseFeedModule();
		feedModule.setFeedType(feedType);
		/** 获取secrets */
		updateFeedModuleSecrets(feedModule);
		return feedModule;
	}

	private void saveSecrets(BaseFeedModule feedModule) {
		secretDao.createOrUpdate(Utils.cut(feedModule.getSecrets(), PAGE_FEED_SIZE));
	}

	/**
	 * ORG_SQUARE reads its secrets from organizationFeedDao, and every other type reads feedDao
	 * rows for that type. When Utils.isEmpty reports the result empty, setSecrets is skipped and
	 * the module keeps the list it was constructed with.
	 */
	private void updateFeedModuleSecrets(BaseFeedModule feedModule) {
		List<Secret> secrets;
		if (feedModule.getFeedType().equals(FeedType.ORG_SQUARE)) {
			secrets = organizationFeedDao.getOrganizationSecrets();
		} else {
			secrets = feedDao.get(feedModule.getFeedType());
		}
		if (!Utils.isEmpty(secrets))
			feedModule.setSecrets(secrets);
	}

	/**
	 * 更新secret，将它在缓存，库内全部更新一遍
	 * 
	 * @param module
	 *            更新的对象
	 * @param target
	 *            被更新
	 */
	private void updateSecret(BaseFeedModule module, Secret target) {
		// Copies the comment and like counts, liked flag, subscription and time fields from target
		// onto the first cached secret with the same id. The cached object stays in its list, so
		// anything else holding it sees the new values. The whole target is then written to the
		// secret table, whether or not a cached match was found.
		List<Secret> secrets = module.getSecrets();
		for (Secret s : secrets) {
			if (!s.getId().equals(target.getId())) {
				continue;
			}
			s.setCommentCounts(target.getCommentCounts());
			s.setLikedCounts(target.getLikedCounts());
			s.setLikedByCurUser(target.isLikedByCurUser());
			s.setSubscribed(target.isSubscribed());
			s.setTotalTimeInMs(target.getTotalTimeInMs());
			s.setRemainTimeInMs(target.getRemainTimeInMs());
			break;
		}
		secretDao.createOrUpdate(target);
	}
}
