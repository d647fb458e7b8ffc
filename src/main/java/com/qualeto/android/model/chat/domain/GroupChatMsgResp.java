/*
 * Holds a group chat response: the chat, the logged-in user and the group owner, a list of
 * messages, a quota count, a min/max id pair, an all-data flag and a minimum valid time. Each
 * value has a getter and a setter that store and return it as given, with no checks.
 */
package com.qualeto.android.model.chat.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.util.Date;
import java.util.List;

public class GroupChatMsgResp {
	private MobileGroupChat chat;
	private MobileScopedUser loginUser;
	/**
	 * The list is stored and returned by reference, so a caller that changes it changes the list
	 * this response holds.
	 */
	private List<MobileChatMessage> messages;
	private MobileScopedUser groupOwner;
	/**
	 * Starts at 0 when never set, because it is a primitive int.
	 */
	private int transfigurationQuota;
	/**
	 * Kept as plain strings; nothing here parses or compares them.
	 */
	private String minId, maxId;
	/**
	 * Starts false, and minValidTime starts null, until their setters run.
	 */
	private boolean allData;
	private Date minValidTime;

	public MobileGroupChat getChat() {
		return this.chat;
	}

	public void setChat(MobileGroupChat chat) {
		this.chat = chat;
	}

	public MobileScopedUser getLoginUser() {
		return this.loginUser;
	}

	public void setLoginUser(MobileScopedUser loginUser) {
		this.loginUser = loginUser;
	}

	public List<MobileChatMessage> getMessages() {
		return this.messages;
	}

	public void setMessages(List<MobileChatMessage> messages) {
		this.messages = messages;
	}

	public String getMinId() {
		return this.minId;
	}

	public void setMinId(String minId) {
		this.minId = minId;
	}

	public String getMaxId() {
		return this.maxId;
	}

	public void setMaxId(String maxId) {
		this.maxId = maxId;
	}

	public boolean isAllData() {
		return this.allData;
	}

	public void setAllData(boolean allData) {
		this.allData = allData;
	}

	public Date getMinValidTime() {
		return this.minValidTime;
	}

	public void setMinValidTime(Date minValidTime) {
		this.minValidTime = minValidTime;
	}

	public int getTransfigurationQuota() {
		return this.transfigurationQuota;
	}

	public void setTransfigurationQuota(int transfigurationQuota) {
		this.transfigurationQuota = transfigurationQuota;
	}

	public MobileScopedUser getGroupOwner() {
		return this.groupOwner;
	}

	public void setGroupOwner(MobileScopedUser groupOwner) {
		this.groupOwner = groupOwner;
	}

}
