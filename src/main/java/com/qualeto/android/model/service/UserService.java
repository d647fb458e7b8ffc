package com.qualeto.android.model.service;

import android.app.NotificationManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.model.domain.PushSetting;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The signed-in account of the older screens: the phone number and session cookie are the newer
 * generation's UserService's, so a user signed in through either generation's screens is signed in
 * for both; the user's settings are kept in a private file.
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

	private static final Logger logger = LoggerFactory.getLogger(UserService.class);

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
	 * account is read again. An unreadable account counts as signed out.
	 */
	public boolean checkAuthentication(boolean reload) {
		if (reload) {
			appUserInfo = null;
		}
		AppUserInfo info;
		try {
			info = getAppUserInfo();
		} catch (JacksonMapper.JacksonException e) {
			logger.warn("app_user_info file is broken.", e);
			return false;
		}
		if (info == null || info.getCookie() == null) {
			return false;
		}
		httpHelper.setCookie(info.getCookie());
		return true;
	}

	/**
	 * Read from the newer UserService on each call; no account gives one without phone number or
	 * cookie. While a cookie is present, private files go under the phone number.
	 */
	public AppUserInfo getAppUserInfo() throws JacksonMapper.JacksonException {
		com.qualeto.android.mimi.models.service.UserService.AppUserInfo info = AppModels.getInstance().getUserService().getAppUserInfo();
		appUserInfo = info == null ? new AppUserInfo() : new AppUserInfo(info.getPhoneNumber(), info.getCookie());
		if (appUserInfo != null && appUserInfo.getCookie() != null) {
			fileHelper.setPrivateCachePath(appUserInfo.getPhoneNumber());
		}
		return appUserInfo;
	}

	public void persistentUserInfo(AppUserInfo appUserInfo) throws IOException {
		fileHelper.setPrivateCachePath(appUserInfo.getPhoneNumber());
		AppModels.getInstance().getUserService().login(new com.qualeto.android.mimi.models.service.UserService.AppUserInfo(appUserInfo.getPhoneNumber(), appUserInfo.getCookie()));
		this.appUserInfo = appUserInfo;
	}

	/**
	 * A read failure gives defaults, which are stored only by persistentUserSettings.
	 */
	public UserSettings getUserSettings() {
		if (userSettings == null) {
			try {
				userSettings = fileHelper.readPrivate("user_settings", UserSettings.class);
			} catch (JacksonMapper.JacksonException e) {
				logger.error("Fail to read user settings: ", e);
			}
		}
		if (userSettings == null) {
			userSettings = new UserSettings();
		}
		return userSettings;
	}

	public void persistentUserSettings() throws IOException {
		fileHelper.writePrivate("user_settings", getUserSettings());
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
	 * The stored account and lock password, the cached settings and preferences and the older
	 * managers' lists are dropped, and every notification is cancelled.
	 */
	public void logoutAndClean() {
		AppModels.getInstance().getUserService().logout();
		prefHelper.removePublic("lock_password");
		appUserInfo = null;
		userSettings = null;
		httpHelper.setCookie(null);
		fileHelper.setPrivateCachePath(null);
		notificationManager.cancelAll();
		prefHelper.clean();
		ManagerCenter.getInstance().clear();
	}
}
