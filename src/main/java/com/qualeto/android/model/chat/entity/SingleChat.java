/*
 * Chat item for a one-to-one conversation. It stores a remark, the total and remaining time in
 * milliseconds, a block flag for each side, the other party's id and avatar, and a support flag.
 * ChatItemBase.deserialize(String) parses JSON into a temporary SingleChat, then calls the
 * override here to copy each field onto this object.
 */
package com.qualeto.android.model.chat.entity;

import com.qualeto.android.model.chat.entity.chatmsg.ChatItemBase;

/**
 * 对话模型
 */
public class SingleChat extends ChatItemBase {
	private String remark;
	/**
	 * Defaults to 300000 ms, since 5 * 60 * 1000 = 300000, which is 5 minutes.
	 */
	private long totalTimeInMs = 5 * 60 * 1000;
	/**
	 * A boxed Long, so it can be null when no remaining time is known; totalTimeInMs is a
	 * primitive and cannot.
	 */
	private Long remainTimeInMs;
	private boolean blockedByLoginUser;
	private boolean blockedByConverser;
	private String converserId;
	private String converserAvatar;
	private boolean supportChat;

	@Override
	protected void deserialize(ChatItemBase sessionItemBase) {
		// The cast holds because the string overload parses into this.getClass(); passing any
		// other ChatItemBase subtype throws ClassCastException.
		SingleChat tmp = (SingleChat) sessionItemBase;
		this.blockedByConverser = tmp.blockedByConverser;
		this.blockedByLoginUser = tmp.blockedByLoginUser;
		this.converserAvatar = tmp.converserAvatar;
		this.converserId = tmp.converserId;
		this.remainTimeInMs = tmp.remainTimeInMs;
		this.remark = tmp.remark;
		// If the parsed JSON had no total time, tmp keeps its constructor default of 300000, and
		// that value is copied here.
		this.totalTimeInMs = tmp.totalTimeInMs;
		this.supportChat = tmp.supportChat;
	}

	public String getRemark() {
		return this.remark;
	}

	public Long getRemainTimeInMs() {
		return this.remainTimeInMs;
	}

	public long getTotalTimeInMs() {
		return this.totalTimeInMs;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setBlockedByLoginUser(boolean blocked) {
		this.blockedByLoginUser = blocked;
	}

	public void setRemainTimeInMs(Long remainTimeInMs) {
		this.remainTimeInMs = remainTimeInMs;
	}

	public void setTotalTimeInMs(long totalTimeInMs) {
		this.totalTimeInMs = totalTimeInMs;
	}

	public boolean isBlockedByConverser() {
		return blockedByConverser;
	}

	public void setBlockedByConverser(boolean blockedByConverser) {
		this.blockedByConverser = blockedByConverser;
	}

	public boolean isBlockedByLoginUser() {
		return blockedByLoginUser;
	}

	public String getConverserId() {
		return converserId;
	}

	public void setConverserId(String converserId) {
		this.converserId = converserId;
	}

	public String getConverserAvatar() {
		return converserAvatar;
	}

	public void setConverserAvatar(String converserAvatar) {
		this.converserAvatar = converserAvatar;
	}

	public boolean isSupportChat() {
		return supportChat;
	}

	public void setSupportChat(boolean supportChat) {
		this.supportChat = supportChat;
	}
}
