package com.qualeto.android.model.service;

import android.app.Activity;

import com.google.inject.Singleton;
import com.qualeto.android.mimi.models.AppModels;

/**
 * The older screens' view of the app's one ActivityStack, so both generations' screens are
 * counted together.
 */
@Singleton
public class ActivityService {

	public void add(Activity activity) {
		AppModels.getInstance().getActivityStack().push(activity);
	}

	public boolean remove(Activity activity) {
		return AppModels.getInstance().getActivityStack().remove(activity);
	}

	/**
	 * True when the calling screen is the only one open.
	 */
	public boolean isLastAlive() {
		return AppModels.getInstance().getActivityStack().hasSingleActivity();
	}
}
