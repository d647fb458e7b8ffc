/*
 * Carries one response of chat messages together with the chat, both users, an avatar id and two
 * notice texts. A supportChat flag says whether the chat can be used. Every field is set and read
 * through plain accessors, with no checks.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.models.entities.ScopedUser;

import java.util.List;

public class SingleChatMessageResult {

	/*
	 * 聊天信息
	 */
	private ChatBase chat;

	/*
	 * 登录用户信息
	 */
	private ScopedUser loginUser;

	/*
	 * 消息列表
	 */
	private List<ChatMessage> messages;

	/*
	 * 系统提示
	 */
	private String systemAlert;

	/*
	 * 搭讪帖提示
	 */
	private String knockNotice;
	
	/*
     * 是否支持聊天
     */
    private boolean supportChat;
	
	/*
	 * 匿名用户信息
	 */
	private ScopedUser anonymousUser;
	
	/*
	 * 用户头像ID
	 */
	private String avatarId;
	
	
	public boolean isSupportChat() {
		return supportChat;
	}

	public void setSupportChat(boolean supportChat) {
		this.supportChat = supportChat;
	}

	/**
	 * The type is ChatBase, so a caller that needs single-chat fields must check the concrete type
	 * before casting.
	 */
	public ChatBase getChat() {
		return chat;
	}

	public void setChat(ChatBase chat) {
		this.chat = chat;
	}

	public ScopedUser getLoginUser() {
		return loginUser;
	}

	public void setLoginUser(ScopedUser loginUser) {
		this.loginUser = loginUser;
	}

	public List<ChatMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<ChatMessage> messages) {
		this.messages = messages;
	}

	public String getSystemAlert() {
		return systemAlert;
	}

	public void setSystemAlert(String systemAlert) {
		this.systemAlert = systemAlert;
	}

	public String getKnockNotice() {
		return knockNotice;
	}

	public void setKnockNotice(String knockNotice) {
		this.knockNotice = knockNotice;
	}

	public ScopedUser getAnonymousUser() {
		return anonymousUser;
	}

	public void setAnonymousUser(ScopedUser anonymousUser) {
		this.anonymousUser = anonymousUser;
	}

	public String getAvatarId() {
		return avatarId;
	}

	public void setAvatarId(String avatarId) {
		this.avatarId = avatarId;
	}

}
