/*
 * Mutable holder for an update-check result: the version state, the newest version string, release
 * notes and the download URL. parseAppUpdateInfo builds one from the mobile domain object, and
 * VersionState converts that object's state by constant name.
 */
package com.qualeto.android.mimi.models.entities;

import com.qualeto.mimi.model.domain.mobile.MobileAppUpdateInfo;

public class AppUpdateInfo {
	private VersionState versionState;
	private String newestVersion;
	private String releaseNote;
	private String downloadUrl;

	public VersionState getVersionState() {
		return versionState;
	}

	public void setVersionState(VersionState versionState) {
		this.versionState = versionState;
	}

	public String getNewestVersion() {
		return newestVersion;
	}

	public void setNewestVersion(String newestVersion) {
		this.newestVersion = newestVersion;
	}

	public String getReleaseNote() {
		return releaseNote;
	}

	public void setReleaseNote(String releaseNote) {
		this.releaseNote = releaseNote;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	@Override
	public String toString() {
		return "AppUpdateInfo [versionState=" + versionState + ", newestVersion=" + newestVersion + ", releaseNote="
				+ releaseNote + ", downloadUrl=" + downloadUrl + "]";
	}

	/**
	 * A null input yields null. The strings are copied as they are, and only the state is
	 * converted.
	 */
	public static AppUpdateInfo parseAppUpdateInfo(MobileAppUpdateInfo mobileUpdateInfo) {
		if (mobileUpdateInfo == null) {
			return null;
		}
		AppUpdateInfo result = new AppUpdateInfo();
		result.versionState = VersionState.parseVersionState(mobileUpdateInfo.getVersionState());
		result.newestVersion = mobileUpdateInfo.getNewestVersion();
		result.releaseNote = mobileUpdateInfo.getReleaseNote();
		result.downloadUrl = mobileUpdateInfo.getDownloadUrl();
		return result;
	}

	public enum VersionState {
		NEWEST, SUPPORT, MUST_UPDATE;

		public static VersionState parseVersionState(MobileAppUpdateInfo.MobileVersionState mobileVersionState) {
			// Matches by constant name. A null state throws NullPointerException, and a name
			// missing here throws IllegalArgumentException.
			return VersionState.valueOf(mobileVersionState.name());
		}
	}

}
