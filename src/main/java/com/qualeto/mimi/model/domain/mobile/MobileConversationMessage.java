/*
 * Holds one chat message's text and whether the logged-in user sent it, with both fields mutable
 * through setters.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileConversationMessage {
	// 是不是登录用户发的
	private boolean fromLoginUser;
	private String content;
	
	/**
	 * Leaves content null and fromLoginUser false until the setters run.
	 */
	protected MobileConversationMessage() {}
	
	public MobileConversationMessage(boolean fromLoginUser, String content) {
		this.fromLoginUser = fromLoginUser;
		this.content = content;
	}
	
	public boolean isFromLoginUser() {
		return fromLoginUser;
	}
	
	public void setFromLoginUser(boolean fromLoginUser) {
		this.fromLoginUser = fromLoginUser;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "MobileConversationMessage [fromLoginUser=" + fromLoginUser
				+ ", content=" + content + "]";
	}
}
