/*
 * Enumerates notification settings, each constant pairing two fixed strings given at declaration
 * and read back through key() and param(). No method here maps either string back to a constant.
 */
package com.qualeto.android.mimi.models.entities.push;

public enum PushSetting {
	UNSUPPORTED("", ""),
	NEARBY("", "nearbyEnabled"),
	CHAT_PUSH_SOUND("chat_sound_settings", "chatPushSoundEnabled"),
	CHAT_PUSH_VIBRATION("chat_vibration_settings", "chatPushVibrationEnabled"),
	MESSAGE_PUSH("enable_push_notify_settings", "messagePushEnabled"),
	COMMENT_PUSH("secret_updated_settings","commentPushEnabled"),
	CIRCLE_SECRET_PUSH("secret_created_settings", "circleSecretPushEnabled"),
	ORGANIZATION_SECRET_PUSH("organization_secret_created_settings", "organizationSecretPushEnabled"),
	CROWD_SECRET_PUSH("crowd_secret_created_settings", "crowdSecretPushEnabled"),
	DETAIL_TITLE_PUSH("notify_on_bar_settings", "detailTitlePushEnabled");

	private String key;
	private String param;

	/**
	 * Enum constructors are implicitly private, so both strings stay fixed per constant.
	 */
	private PushSetting(String key, String param) {
    this.key = key;
    this.param = param;
  }

  public String key() {
    return key;
  }

  public String param() {
    return param;
  }
}
