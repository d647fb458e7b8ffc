/*
 * Keeps the signed-in user's identity (AppUserInfo, a device preference) and per-user settings
 * (UserSettings, a user preference), each loaded on first use and then held in a field. login
 * stores the identity and moves the file cache to a subdirectory named by the phone number. logout
 * removes both and resets cookies, preferences, chat notifications and handlers, and finishes
 * every tracked activity. The circle and sender-role queries read from the cached settings
 * profile.
 */
package com.qualeto.android.mimi.models.service;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.IProguardKeeper;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.entities.push.PushSetting;
import com.qualeto.android.mimi.models.request.MemberRole;
import com.qualeto.android.mimi.models.support.ChatNotifier;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.UserProfileLoader;

import java.net.HttpCookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserService {

	public static class UserSettings implements IProguardKeeper {
		private UserProfile profile;

		private UserPrivilege privilege;

		private long companyCount;

		private long schoolCount;

		private boolean genderSetted;

		private boolean nearbyEnabled;

		public boolean isNearbyEnabled() {
			return nearbyEnabled;
		}

		public void setNearbyEnabled(boolean nearbyEnabled) {
			this.nearbyEnabled = nearbyEnabled;
		}

		public boolean isGenderSetted() {
			// Once a profile with a gender is seen, the flag stays true even if the profile later
			// has none.
			genderSetted = genderSetted ? genderSetted : getProfile().getGender() != null;
			return genderSetted;
		}

		public void setGenderSetted(boolean genderSetted) {
			this.genderSetted = genderSetted;
		}

		/**
		 * Starts as true for settings created here.
		 */
		private boolean transientImageReadEnabled = true;

		public boolean isTransientImageReadEnabled() {
			return transientImageReadEnabled;
		}

		public UserProfile getProfile() {
			// An empty profile is created on demand, so callers such as getAppOrganization never
			// get a null profile.
			if (profile == null) {
				profile = new UserProfile(null, null);
			}
			return profile;
		}

		public void setOrganizationV2(OrganizationV2 organization) {
			getProfile().setAppOrganizationV2(organization);
		}

		public void setTransientImageReadEnabled(boolean transientImageReadEnabled) {
			this.transientImageReadEnabled = transientImageReadEnabled;
		}

		public void setProfile(UserProfile profile) {
			this.profile = profile;
		}

		public UserPrivilege getPrivilege() {
			return privilege;
		}

		public void setPrivilege(UserPrivilege privilege) {
			this.privilege = privilege;
		}

		public long getCompanyCount() {
			return companyCount;
		}

		public void setCompanyCount(long companyCount) {
			this.companyCount = companyCount;
		}

		public long getSchoolCount() {
			return schoolCount;
		}

		public void setSchoolCount(long schoolCount) {
			this.schoolCount = schoolCount;
		}
	}

	public static class AppUserInfo implements IProguardKeeper {

		AppUserInfo() {
		}

		public AppUserInfo(String phoneNumber, String cookie) {
			this.phoneNumber = phoneNumber;
			this.cookie = cookie;
		}

		private String phoneNumber;

		private String cookie;

		/**
		 * Derived from cookie and kept out of JSON; setCookie resets it so it is parsed again.
		 */
		@JsonIgnore
		private String appCookie;

		public void setCookie(String cookie) {
			this.cookie = cookie;
			this.appCookie = null;
		}

		public String getCookie() {
			// Keeps only the cookie named id, for example "id=abc; lang=en" gives "id=abc". With
			// no id cookie the result stays null and the header is parsed again on every call.
			if (appCookie == null && cookie != null) {
				for (HttpCookie c : HttpCookie.parse(cookie)) {
					if ("id".equals(c.getName())) {
						appCookie = c.getName() + "=" + c.getValue();
						break;
					}
				}
			}
			return appCookie;
		}

		public String getPhoneNumber() {
			return phoneNumber;
		}

		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		@Override
		public String toString() {
			return "AppUserInfo [phoneNumber=" + phoneNumber + ", cookie=" + cookie + "]";
		}

	}

	private static final Logger LOG = LoggerFactory.getLogger(UserService.class);

	/**
	 * These are read from AppModels when the service is constructed, so AppModels must provide
	 * them by then.
	 */
	private FileCache fileCache = AppModels.getInstance().getFileCache();

	private PreferenceStore preferences = AppModels.getInstance().getPreferenceStore();

	private ActivityStack activityStack = AppModels.getInstance().getActivityStack();

	private AppUserInfo appUserInfo;

	private UserSettings userSettings;

	public void logout() {
		fileCache.setSubDir(null);
		AppUtils.clearCookies(MainApplication.getInstance());
		preferences.removeDeviceValue("app_user_info");
		preferences.removeDeviceValue("lock_password");
		// The fields are cleared after the stored values are removed, so the next getAppUserInfo
		// reads nothing and returns null.
		appUserInfo = null;
		userSettings = null;

		ChatNotifier.cancelAll();
		HandlerRegistry.getInstance().reset();

		preferences.reset();
		// Activities are finished last, after all user state is gone.
		activityStack.finishAll();
	}

	public void login(AppUserInfo appUserInfo) {
		fileCache.setSubDir(appUserInfo.phoneNumber);
		preferences.saveDeviceValue(appUserInfo, "app_user_info");
		this.appUserInfo = appUserInfo;
	}

	public void saveUserInfo() {
		// Throws a NullPointerException if no user info is loaded; it is meant to run after login
		// or after getAppUserInfo has returned a value.
		fileCache.setSubDir(appUserInfo.phoneNumber);
		preferences.saveDeviceValue(appUserInfo, "app_user_info");
	}

	public void saveUserSettings() {
		// Saves the field as it is, which is null if getUserSettings has not run since logout.
		preferences.saveUserValue(userSettings, "user_settings");
	}

	public void savePushSettings(JsonNode json) {
		// Only the settings whose param appears in the JSON are stored. A value that fails to read
		// is logged and skipped, and the rest are still saved.
		for(PushSetting s : PushSetting.values()) {
			if(json.has(s.param())) {
				try {
					preferences.saveUserValue(
							AppModels.getInstance().getJsonMapper().readValue(json, boolean.class, s.param()),
							s.key());
				} catch(ApiErrors.ApiServerException e) {
					LOG.warn(e.toString(), e);
				}
			}
		}
	}

	public boolean isLoggedIn() {
		AppUserInfo info = getAppUserInfo();
		// A stored record only counts as logged in when its cookie header contains an id cookie.
		return info != null && info.getCookie() != null;
	}

	public OrganizationV2 getAppOrganization() {
		OrganizationV2 organization = getUserSettings().getProfile().getAppOrganizationV2();

		// An organization without an id is treated as no organization.
		if (organization != null && organization.getId() == null) {
			return null;
		}

		return organization;
	}

	public AppUserInfo getAppUserInfo() {
		if (appUserInfo == null) {
			appUserInfo = preferences.getDeviceValue(AppUserInfo.class, "app_user_info", null);
		}

		// Each call with a loaded cookie points the file cache subdirectory at the phone number
		// again.
		if (appUserInfo != null && appUserInfo.getCookie() != null) {
			fileCache.setSubDir(appUserInfo.phoneNumber);
		}

		return appUserInfo;
	}

	public MemberRole getDefaultSenderRole() {
		MemberRole role = preferences.getUserValue(MemberRole.class, "cached_default_sender_role", MemberRole.ANONYMOUS_USER);

		// The stored NAMED_USER value is left as it is and only the returned role is downgraded.
		if (role == MemberRole.NAMED_USER && UserProfileLoader.getInstance().getProfile().getNamedUser() == null) {
			return MemberRole.ANONYMOUS_USER;
		}

		return role;
	}

	public void setDefaultSenderRole(MemberRole role) {
		preferences.saveUserValue(role, "cached_default_sender_role");
	}

	public boolean isJoinedCircle(String circleId) {
		if (!AppUtils.isCollectionEmpty(getUserSettings().getProfile().getJoinedCircles())) {
			for (Circle joinedCircle : getUserSettings().getProfile().getJoinedCircles()) {
				if (org.apache.commons.lang.StringUtils.equals(circleId, joinedCircle.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isNotJoinedCircle(String circleId) {
		// Unlike isJoinedCircle, this also counts the app organization as joined. For a circle
		// whose id equals the app organization's id but is not in the joined list, isJoinedCircle
		// returns false and this method also returns false.
		if (getAppOrganization() != null && org.apache.commons.lang.StringUtils.equals(circleId, getAppOrganization().getId())) {
			return false;
		}

		if (!AppUtils.isCollectionEmpty(getUserSettings().getProfile().getJoinedCircles())) {
			for (Circle joinedCircle : getUserSettings().getProfile().getJoinedCircles()) {
				if (org.apache.commons.lang.StringUtils.equals(circleId, joinedCircle.getId())) {
					return false;
				}
			}
		}
		return true;
	}

	public UserSettings getUserSettings() {
		if (userSettings == null) {
			try {
				userSettings = preferences.getUserValue(UserSettings.class, "user_settings", null);
			} catch (Exception e) {
				LOG.error("Fail to read user settings: ", e);
			}
		}

		if (userSettings == null) {
			userSettings = new UserSettings();
		}

		return userSettings;
	}
}
