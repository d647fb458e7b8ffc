package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.AppStateService;

/**
 * Same as TrackedRoboActivity, for fragment screens: registered with activityService for its
 * whole lifetime, checks the app state and reports resume/pause to MobclickAgent.
 */
public class TrackedRoboFragmentActivity extends RoboBaseFragmentActivity {

	@Inject
	protected ActivityService activityService;
	@Inject
	protected PreferencesHelper prefHelper;
	@Inject
	private AppStateService appStateService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityService.add(this);
		appStateService.check();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		activityService.remove(this);
		super.onDestroy();
	}
}
