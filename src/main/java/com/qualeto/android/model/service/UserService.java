package com.qualeto.android.model.service;

import android.app.NotificationManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.model.domain.PushSetting;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

/**
 * The signed-in account of the older screens, as the newer generation's UserService keeps it: the
 * phone number and session cookie in the public store, the user's settings in the private one.
 */
@Singleton
public class UserService {

	public static class UserSettings {
		private MobileUserProfile profile;

		private boolean genderSetted;

		private boolean nearbyEnabled;

		private boolean transientImageReadEnabled = true;

		public MobileUserProfile getProfile() {
			return profile;
		}

		public void setProfile(MobileUserProfile profile) {
			this.profile = profile;
		}

		public boolean isGenderSetted() {
			return genderSetted;
		}

		public void setGenderSetted(boolean genderSetted) {
			this.genderSetted = genderSetted;
		}

		public boolean isNearbyEnabled() {
			return nearbyEnabled;
		}

		public void setNearbyEnabled(boolean nearbyEnabled) {
			this.nearbyEnabled = nearbyEnabled;
		}

		public boolean isTransientImageReadEnabled() {
			return transientImageReadEnabled;
		}

		public void setTransientImageReadEnabled(boolean transientImageReadEnabled) {
			this.transientImageReadEnabled = transientImageReadEnabled;
		}
	}

	public static class AppUserInfo {
		private String phoneNumber;

		private String cookie;

		AppUserInfo() {
		}

		public AppUserInfo(String phoneNumber, String cookie) {
			this.phoneNumber = phoneNumber;
			this.cookie = cookie;
		}

		public String getPhoneNumber() {
			return phoneNumber;
		}

		public String getCookie() {
			return cookie;
		}

		public void setCookie(String cookie) {
			this.cookie = cookie;
		}
	}

	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private NotificationManager notificationManager;

	private AppUserInfo appUserInfo;

	private UserSettings userSettings;

	/**
	 * Signed in means a stored cookie; it is then handed to the HTTP helper. With reload the stored
	 * account is read again.
	 */
	public boolean checkAuthentication(boolean reload) {
		if (reload) {
			appUserInfo = null;
		}
		AppUserInfo info = getAppUserInfo();
		if (info == null || info.getCookie() == null) {
			return false;
		}
		httpHelper.setCookie(info.getCookie());
		return true;
	}

	/**
	 * An account saved by an older version under the deprecated store is moved to the public one.
	 * While a cookie is present, private files go under the phone number.
	 */
	public AppUserInfo getAppUserInfo() {
		if (appUserInfo == null) {
			appUserInfo = prefHelper.getPublic(AppUserInfo.class, "app_user_info", null);
			if (appUserInfo == null) {
				appUserInfo = prefHelper.readAppUserInfo();
				if (appUserInfo != null) {
					prefHelper.savePublic(appUserInfo, "app_user_info");
				}
			}
		}
		if (appUserInfo != null && appUserInfo.getCookie() != null) {
			fileHelper.setPrivateCachePath(appUserInfo.getPhoneNumber());
		}
		return appUserInfo;
	}

	public void persistentUserInfo(AppUserInfo appUserInfo) {
		fileHelper.setPrivateCachePath(appUserInfo.getPhoneNumber());
		prefHelper.savePublic(appUserInfo, "app_user_info");
		this.appUserInfo = appUserInfo;
	}

	/**
	 * A read failure gives defaults, which are stored only by persistentUserSettings.
	 */
	public UserSettings getUserSettings() {
		if (userSettings == null) {
			userSettings = prefHelper.getPrivate(UserSettings.class, "user_settings", null);
		}
		if (userSettings == null) {
			userSettings = new UserSettings();
		}
		return userSettings;
	}

	public void persistentUserSettings() {
		prefHelper.savePrivate(getUserSettings(), "user_settings");
	}

	/**
	 * Only the settings present in json are stored, each under its own key.
	 */
	public void persistentPushSettings(JsonNode json) {
		for (PushSetting s : PushSetting.values()) {
			if (json.has(s.param())) {
				prefHelper.savePrivate(json.get(s.param()).asBoolean(), s.key());
			}
		}
	}

	/**
	 * An organization without an id counts as none.
	 */
	public MobileOrganization getMyOrganization() {
		MobileUserProfile profile = getUserSettings().getProfile();
		MobileOrganization organization = profile == null ? null : profile.getOrganization();
		if (organization != null && organization.getId() == null) {
			return null;
		}
		return organization;
	}

	/**
	 * The stored account, lock password and cached preferences are dropped, and every notification
	 * is cancelled.
	 */
	public void logoutAndClean() {
		prefHelper.removePublic("app_user_info");
		prefHelper.removePublic("lock_password");
		appUserInfo = null;
		userSettings = null;
		httpHelper.setCookie(null);
		fileHelper.setPrivateCachePath(null);
		notificationManager.cancelAll();
		prefHelper.clean();
	}
}
