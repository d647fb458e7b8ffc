/*
 * ApiResponse carrying the outcome of a feed load. It records the FeedType and LoadType involved,
 * the number of new feeds, a request code, an all-data flag, and a string-keyed extras map for
 * anything else.
 */
package com.qualeto.android.mimi.models.entities.secret;

import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.network.ApiResponse;

import java.util.HashMap;
import java.util.Map;

public class FeedResult extends ApiResponse {
	private FeedType feedType;
	private LoadType feedEvent;
	private int numNewFeeds;
	private int requestEvent;
	private boolean allData;
	
	private Map<String, Object> extras;

	/**
	 * counter and message go to ApiResponse; apiCode is kept as requestEvent and read back through
	 * getRequestEvent.
	 */
	public FeedResult(int apiCode, int counter,String message,
			FeedType feedType, LoadType feedEvent,  int numNewFeeds) {
		super(counter,message);
		this.feedType = feedType;
		this.feedEvent = feedEvent;
		this.numNewFeeds = numNewFeeds;
		this.requestEvent=apiCode;
		this.extras = new HashMap<String, Object>();
	}

	public FeedType getFeedType() {
		return feedType;
	}
	public LoadType getFeedEvent() {
		return feedEvent;
	}

	public int getNumNewFeeds() {
		return numNewFeeds;
	}
	public int getRequestEvent(){
		return requestEvent;
	}

	/**
	 * Putting an existing key overwrites it; getExtra returns null for a missing key or a stored
	 * null.
	 */
	public void putExtras(String key, Object extra) {
		extras.put(key, extra);
	}

	public Object getExtra(String key) {
		return extras.get(key);
	}

	public boolean isAllData() {
		return allData;
	}

	public void setAllData(boolean allData) {
		this.allData = allData;
	}

	@Override
	public String toString() {
		return "FeedResult [feedType=" + feedType + ", feedEvent=" + feedEvent
				+ ", numNewFeeds=" + numNewFeeds + ", requestEvent="
				+ requestEvent + ", allData=" + allData + ", extras=" + extras
				+ "]";
	}

	
}
