package com.qualeto.android.mimi.task;

import android.app.Activity;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.util.AppUtils;

/**
 * Work the main screen does each time it comes back to the front.
 */
public class ResumeHelper {

	private Activity activity;

	public ResumeHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A silent update check, at most once a day.
	 */
	public void resume() {
		if (AppUtils.isOlderThanOneDay(AppModels.getInstance().getAppStatePrefs().getLastCheckUpdateDate())) {
			new AppUpdateCheckRequest(activity, true).execute();
		}
	}
}
