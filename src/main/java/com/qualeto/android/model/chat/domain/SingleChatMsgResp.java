/*
 * Holds a one-to-one chat response: the logged-in user, the chat and its messages, a pull mark, a
 * refresh interval, two notice strings and a support flag. Each value has a getter and a setter
 * that store it unchanged.
 */
package com.qualeto.android.model.chat.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.util.List;

public class SingleChatMsgResp {
	private MobileScopedUser loginUser;
	/**
	 * Kept as an opaque string; nothing here parses it.
	 */
	private String pullMark;
	private MobileChat chat;
	/**
	 * Stored and returned by reference, not copied.
	 */
	private List<MobileChatMessage> messages;
	/**
	 * An int that starts at 0 when never set; no unit is fixed in this class.
	 */
	private int refreshInteval;
	private String systemAlert;
	private String knockNotice;
	/**
	 * Starts false until setSupportChat is called.
	 */
	private boolean supportChat;

	public boolean isSupportChat() {
		return this.supportChat;
	}

	public void setSupportChat(boolean supportChat) {
		this.supportChat = supportChat;
	}

	public String getKnockNotice() {
		return this.knockNotice;
	}

	public void setKnockNotice(String knockNotice) {
		this.knockNotice = knockNotice;
	}

	public String getSystemAlert() {
		return this.systemAlert;
	}

	public void setSystemAlert(String systemAlert) {
		this.systemAlert = systemAlert;
	}

	public MobileChat getChat() {
		return this.chat;
	}

	public void setChat(MobileChat chat) {
		this.chat = chat;
	}

	public List<MobileChatMessage> getMessages() {
		return this.messages;
	}

	public void setMessages(List<MobileChatMessage> messages) {
		this.messages = messages;
	}

	public String getPullMark() {
		return this.pullMark;
	}

	public void setPullMark(String pullMark) {
		this.pullMark = pullMark;
	}

	public int getRefreshInteval() {
		return this.refreshInteval;
	}

	public void setRefreshInteval(int refreshInteval) {
		this.refreshInteval = refreshInteval;
	}

	public MobileScopedUser getLoginUser() {
		return this.loginUser;
	}

	public void setLoginUser(MobileScopedUser loginUser) {
		this.loginUser = loginUser;
	}

}
