package com.qualeto.mimi.model.domain.mobile;

/**
 * The server's answer to an update check: how the installed version stands against the newest.
 */
public class MobileAppUpdateInfo {
  private MobileVersionState versionState;
  private String newestVersion;
  private String releaseNote;
  private String downloadUrl;

  MobileAppUpdateInfo() {}

  public MobileAppUpdateInfo(MobileVersionState versionState, String newestVersion, String releaseNote, String downloadUrl) {
    this.versionState = versionState;
    this.newestVersion = newestVersion;
    this.releaseNote = releaseNote;
    this.downloadUrl = downloadUrl;
  }

  public MobileVersionState getVersionState() {
    return versionState;
  }

  public String getNewestVersion() {
    return newestVersion;
  }

  public String getReleaseNote() {
    return releaseNote;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  @Override
  public String toString() {
    return "MobileAppUpdateInfo [versionState=" + versionState + ", newestVersion=" + newestVersion + ", releaseNote=" + releaseNote + ", downloadUrl=" + downloadUrl + "]";
  }

  /**
   * NEWEST: nothing to do; SUPPORT: an optional update; MUST_UPDATE: this version is no longer
   * served.
   */
  public enum MobileVersionState {
    NEWEST, SUPPORT, MUST_UPDATE
  }
}
