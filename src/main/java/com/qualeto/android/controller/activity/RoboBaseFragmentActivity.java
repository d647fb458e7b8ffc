/*
 * Applies the same foreground tracking as the plain base activity to fragment activities. Leaving
 * the app clears the shared active flag, and the first resume afterwards sets it and opens the
 * password lock to validate when the user is authenticated, the lock is due and a non-blank lock
 * password is stored. No title views are set up here.
 */
package com.qualeto.android.controller.activity;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

import roboguice.activity.RoboFragmentActivity;

public class RoboBaseFragmentActivity extends RoboFragmentActivity {
	@Inject
	private PreferencesHelper prefHelper;

	@Inject
	private UserService userService;

	@Override
	protected void onStop() {
		super.onStop();
		if (!Utils.isAppOnForeground(this))
			MainApplication.setActive(false);
	}

	@Override
	protected void onResume() {
		// Setting the flag first means only the first resume after a return to the foreground runs
		// the checks.
		if (!MainApplication.isActive()) {
			MainApplication.setActive(true);
			boolean isAuthenticated = userService.checkAuthentication(false);
			if (isAuthenticated
					&& MainApplication.shouldShowPasswordLock()
					&& StringUtils.isNotBlank(prefHelper.getPublic(
							String.class, "lock_password",
							null))) {
				PasswordLockActivity.startFrom(this,
						PasswordLockActivity.PasswordOperationType.VALID);
			}
		}
		super.onResume();
	}

}
