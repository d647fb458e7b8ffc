/*
 * Keeps an in-memory list of search keywords, newest first, shared through one instance.
 */
package com.qualeto.android.mimi.api;

import java.util.ArrayList;
import java.util.List;

public class SearchHistory {
	private static SearchHistory INSTANCE;
	
	private static List<String> history;
	
	public static SearchHistory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SearchHistory();
		}
		return INSTANCE;
	}
	
	private SearchHistory() {
		history = new ArrayList<String>();
	}
	
	public List<String> getHistory() {
		return history;
	}
	
	public void addHistory(String keyword) {
		// Inserts at the front and keeps duplicates.
		history.add(0, keyword);
	}
	
	/**
	 * Removes only the first equal entry, compared with StringUtils.equals, which also matches two
	 * nulls; returning right after the removal stops the loop.
	 */
	public void removeHistory(String keyword) {
		for (String item: history) {
			if (org.apache.commons.lang.StringUtils.equals(item, keyword)) {
				history.remove(item);
				return;
			}
		}
	}
}
