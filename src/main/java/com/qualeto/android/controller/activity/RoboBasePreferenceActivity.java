/*
 * Applies the same foreground tracking and password lock check to preference screens: a stop that
 * leaves the app clears the shared active flag, and the next resume sets it and may open the lock
 * to validate.
 */
package com.qualeto.android.controller.activity;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;

import javax.inject.Inject;

import roboguice.activity.RoboPreferenceActivity;

public class RoboBasePreferenceActivity extends RoboPreferenceActivity {
	@Inject
	private PreferencesHelper prefHelper;

	@Inject
	private UserService userService;
	
	@Override
	protected void onStop() {
		super.onStop();
		// Runs after super.onStop, so a stop caused by moving to another screen of this app leaves
		// the flag set.
		if (!Utils.isAppOnForeground(this))
			MainApplication.setActive(false);
	}
	
	@Override
	protected void onResume() {
		if (!MainApplication.isActive()) {
			// Setting the flag before the authentication check means a failed check still counts
			// this return as handled, so later resumes do not check again until the app leaves the
			// foreground.
			MainApplication.setActive(true);
			boolean isAuthenticated = userService.checkAuthentication(false);
			if (isAuthenticated && MainApplication.shouldShowPasswordLock()) {
				// Only a stored non-blank value starts the lock here. A missing or blank
				// value skips it.
				String lockPassword = prefHelper.getPublic(String.class,
						"lock_password", null);
				if (lockPassword != null && lockPassword.trim().length() > 0) {
					PasswordLockActivity.startFrom(this,
							PasswordLockActivity.PasswordOperationType.VALID);
				}
			}
		}
		super.onResume();
	}

}
