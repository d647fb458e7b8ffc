/*
 * Records live activities in lists grouped by their runtime class. push adds one, remove takes one
 * out, hasSingleActivity counts across all groups, and finishAll calls finish on each one.
 */
package com.qualeto.android.mimi.models.service;

import android.app.Activity;

import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tracks open activities grouped by their class.
 */
public class ActivityStack {
	/**
	 * Keyed by getClass(), so a subclass gets its own list; a list left empty by remove stays in
	 * the map.
	 */
	private Map<Class<? extends Activity>, List<Activity>> activitiesByClass = new HashMap<Class<? extends Activity>, List<Activity>>();

	public void push(Activity activity) {
		List<Activity> activities = activitiesByClass.get(activity.getClass());
		if (activities == null) {
			activities = new ArrayList<Activity>();
			activitiesByClass.put(activity.getClass(), activities);
		}
		// Pushing the same activity twice stores it twice, and each remove call takes out one of
		// the two.
		activities.add(activity);
	}
	
	public boolean hasSingleActivity() {
		int count = 0;
		for(List<Activity> activities : activitiesByClass.values()) {
			count += activities.size();
		}
		// Zero activities also returns false; only a total of exactly one returns true.
		return count == 1;
	}

	public boolean remove(Activity activity) {
		List<Activity> activities = activitiesByClass.get(activity.getClass());
		if (AppUtils.isCollectionEmpty(activities)) {
			return false;
		}

		return activities.remove(activity);
	}

	/**
	 * Entries are not removed here; each stays recorded until remove is called for it.
	 */
	public void finishAll() {
		for (Iterator<Map.Entry<Class<? extends Activity>, List<Activity>>> i = activitiesByClass.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Class<? extends Activity>, List<Activity>> next = i.next();
			for (Activity a : next.getValue()) {
				a.finish();
			}
		}
	}

}
