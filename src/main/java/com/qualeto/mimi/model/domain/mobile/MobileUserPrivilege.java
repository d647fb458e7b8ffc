/*
 * Holds what the logged-in user may do on mobile: create secrets, comment, create group chats and
 * send chat messages, with a text describing the user's level. Unlike the sibling model classes it
 * is mutable, since each field has a setter.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileUserPrivilege {

	private boolean canCreateSecret;

	private boolean canComment;

	private boolean canCreateGroupChat;

	private boolean canSendChatMessage;

	private String levelDescription;

	/**
	 * This package-private no-arg constructor leaves every flag false and the description null.
	 */
	MobileUserPrivilege() {
	}

	public MobileUserPrivilege(boolean canCreateSecret, boolean canComment,
			boolean canCreateGroupChat, boolean canSendChatMessage,
			String levelDescription) {
		this.canCreateSecret = canCreateSecret;
		this.canComment = canComment;
		this.canCreateGroupChat = canCreateGroupChat;
		this.canSendChatMessage = canSendChatMessage;
		this.levelDescription = levelDescription;
	}

	/**
	 * Accessors are named canX rather than isX or getX, so JavaBeans-style introspection does not
	 * treat these flags as readable properties.
	 */
	public boolean canCreateSecret() {
		return canCreateSecret;
	}

	public void setCanCreateSecret(boolean canCreateSecret) {
		this.canCreateSecret = canCreateSecret;
	}

	public boolean canComment() {
		return canComment;
	}

	public void setCanComment(boolean canComment) {
		this.canComment = canComment;
	}

	public boolean canCreateGroupChat() {
		return canCreateGroupChat;
	}

	public void setCanCreateGroupChat(boolean canCreateGroupChat) {
		this.canCreateGroupChat = canCreateGroupChat;
	}

	public boolean canSendChatMessage() {
		return canSendChatMessage;
	}

	public void setCanSendChatMessage(boolean canSendChatMessage) {
		this.canSendChatMessage = canSendChatMessage;
	}

	/**
	 * Returns levelDescription, but the getter and setLevelDescription use different names, so
	 * bean tools see them as two separate properties.
	 */
	public String getDescription() {
		return levelDescription;
	}

	public void setLevelDescription(String levelDescription) {
		this.levelDescription = levelDescription;
	}

	@Override
	public String toString() {
		return "MobileUserPrivilege [canCreateSecret=" + canCreateSecret
				+ ", canComment=" + canComment + ", canCreateGroupChat="
				+ canCreateGroupChat + ", canSendChatMessage="
				+ canSendChatMessage + ", levelDescription=" + levelDescription
				+ "]";
	}

}
