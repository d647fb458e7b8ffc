/*
 * Hands the current user's profile to screens. It uses the copy in local settings when that looks
 * filled in, and otherwise runs LoadUserProfileTask. A single lazily created instance holds the
 * UserService taken from the RoboGuice injector of the application context.
 */
package com.qualeto.android.util;

import android.app.Activity;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.task.LoadUserProfileTask;
import com.qualeto.android.model.service.UserService;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import org.apache.commons.lang.StringUtils;

import roboguice.RoboGuice;

public class UserProfileManager {
	public interface Callback {
		void onProfileReceived(MobileUserProfile resultModel);
	}

	private static UserProfileManager manager;
	private UserService userService;

	private UserProfileManager() {
		userService = RoboGuice
				.getInjector(MainApplication.getContext()).getInstance(
						UserService.class);
	}

	public static UserProfileManager getInstance() {
		if (manager == null) {
			manager = new UserProfileManager();
		}
		return manager;
	}

	/**
	 * The callback receives a profile either way. On load success and on load failure alike it
	 * gets whatever the task hands back, and without a reload it gets the stored profile at once,
	 * on the calling thread.
	 */
	public void getUserProfile(Activity context, final Callback callback, boolean forceUpdate) {
		final MobileUserProfile profile = userService.getUserSettings().getProfile();

		if (isNeedReload(profile) || forceUpdate) {
			new LoadUserProfileTask(context).execute(new LoadUserProfileTask.OnLoadUserProfileCallBack() {

				@Override
				public void onLoadSuccess(MobileUserProfile result) {
					if (callback != null) {
						callback.onProfileReceived(result);
					}
				}

				@Override
				public void onLoadFailed(MobileUserProfile result) {
					if (callback != null) {
						callback.onProfileReceived(result);
					}
				}
			}, true);
		} else if (callback != null) {
			callback.onProfileReceived(profile);
		}
	}

	private boolean isNeedReload(MobileUserProfile profile) {
		// Treats the profile as never loaded only when gender, organization and description are
		// all unset; one filled field skips the reload. The profile from settings must not be
		// null.
		return (profile.getGender() == null && profile.getOrganization() == null && StringUtils.isEmpty(profile.getDescription()));
	}

	public void updateUserProfile(Activity context) {
		// Runs the same task with no callback and the flag false, so no caller is told the result.
		new LoadUserProfileTask(context).execute(null, false);
	}
}
