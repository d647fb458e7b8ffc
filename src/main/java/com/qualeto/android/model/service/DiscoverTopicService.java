/*
 * Caches the topic list in memory and loads it from DiscoverTopicDao while the cache is empty.
 * saveTopics replaces the cache and writes the list, and get scans the cached list for an id.
 */
package com.qualeto.android.model.service;

import com.qualeto.android.model.dao.DiscoverTopicDao;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileTopic;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取主题
 * 
 */
public class DiscoverTopicService {

	private static DiscoverTopicService instance;
	
	private List<MobileTopic> cacheTopics = new ArrayList<MobileTopic>();
	private DiscoverTopicDao topicDao = new DiscoverTopicDao();

	private DiscoverTopicService() { }
	
	public static DiscoverTopicService getInstance() {
		if (instance == null) {
			instance = new DiscoverTopicService();
		}
		return instance;
	}
	
	/**
	 * Reloads whenever Utils.isEmpty reports the cache empty, so when the DAO returns an empty
	 * list it is queried again on the next call.
	 */
	public List<MobileTopic> getTopics() {
		if (Utils.isEmpty(cacheTopics)) {
			cacheTopics = getFromDao();
		}
		return cacheTopics;
	}
	
	/**
	 * Linear scan over the cached or freshly loaded list; returns null when no topic has this id.
	 */
	public MobileTopic get(String id) {
		List<MobileTopic> topics = getTopics();
		for (MobileTopic t : topics) {
			if (t.getId().equals(id)) {
				return t;
			}
		}
		return null;
	}

	public void saveTopics(List<MobileTopic> topics) {
		cacheTopics = topics;
		topicDao.save(topics);
	}
	
	public void clear() {
		cacheTopics.clear();
		cacheTopics = null;
		instance = null;
	}
	
	private List<MobileTopic> getFromDao() {
		return topicDao.get();
	}

}
