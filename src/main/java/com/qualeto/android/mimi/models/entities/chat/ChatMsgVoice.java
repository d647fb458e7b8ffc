package com.qualeto.android.mimi.models.entities.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A voice message. duration is in milliseconds; localPath is the file on this device once
 * recorded or downloaded; status is the playback state on screen and is not stored.
 */
public class ChatMsgVoice extends ChatMsgItemBase {
	private String voiceId;
	private String voiceUrl;
	private long duration;
	private String localPath;
	private VoiceAudition voiceAudition;
	@JsonIgnore
	private VoiceStatus status = VoiceStatus.INIT;

	public String getVoiceId() {
		return voiceId;
	}

	public void setVoiceId(String voiceId) {
		this.voiceId = voiceId;
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public VoiceAudition getVoiceAudition() {
		return voiceAudition;
	}

	public void setVoiceAudition(VoiceAudition voiceAudition) {
		this.voiceAudition = voiceAudition;
	}

	@JsonIgnore
	public VoiceStatus getStatus() {
		return status;
	}

	@JsonIgnore
	public void setStatus(VoiceStatus status) {
		this.status = status;
	}

	public enum VoiceStatus {
		INIT, DOWNLOADING, EXIST, PLAYING, FAILED
	}
}
