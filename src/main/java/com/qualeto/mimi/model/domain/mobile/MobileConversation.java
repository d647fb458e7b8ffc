/*
 * Describes one chat conversation for a mobile client: the secret it belongs to, where the chat
 * started, time allowances, unread count, both avatars and block flags. The five-argument
 * constructor sets only the identity and content fields. The long constructor calls it first, then
 * fills the rest and overwrites the default total time. secretBlockedByLoginUser is tri-state, and
 * isAuthor reports only whether it holds a value.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileConversation {
	private String id;
	// 秘密id
	private String secretId;
	private String content;
	// 秘密里的图片
	private String imageUrl;
	// 从哪个地方产生的聊天
	private String source;
	
	// 登录用户相对于时间的开放程度
	private Long remainTimeInMs;
	// 两个用户全天可聊的毫秒
	private long totalTimeInMs = 5 * 60 * 1000L;
	
	private Long unreadMsgCount;
	
	private String loginUserAvatar;
	private String converserAvatar;
	
	private boolean blockedByConverser;
	private boolean blockedByLoginUser;
	// 登陆用户是否允许匿名用户和他聊天
	private Boolean secretBlockedByLoginUser;

	@SuppressWarnings("unused")
	MobileConversation() {
	}

	public MobileConversation(String id, String secretId, String content,
			String imageUrl, String source) {
		this.id = id;
		this.secretId = secretId;
		this.content = content;
		this.imageUrl = imageUrl;
		this.source = source;
	}
	
	public MobileConversation(String id, String secretId, String content,
			String imageUrl, String source, Long remainTimeInMs, Long totalTimeInMs,
			Long unreadMsgCount, String loginUserAvatar, String converserAvatar,
			boolean blockedByConverser, boolean blockedByLoginUser,Boolean secretBlockedByLoginUser ) {
		this(id, secretId, content, imageUrl, source);
		this.remainTimeInMs = remainTimeInMs;
		// Unboxes the Long argument into the primitive field, so passing null throws
		// NullPointerException here.
		this.totalTimeInMs = totalTimeInMs;
		this.unreadMsgCount = unreadMsgCount;
		this.loginUserAvatar = loginUserAvatar;
		this.converserAvatar = converserAvatar;
		this.blockedByConverser = blockedByConverser;
		this.blockedByLoginUser = blockedByLoginUser;
		this.secretBlockedByLoginUser = secretBlockedByLoginUser;
	}
	
	public String getId() {
		return id;
	}

	public String getSecretId() {
		return secretId;
	}
	
	public void setSecretId(String secretId) {
		this.secretId = secretId;
	}
	
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getSource() {
		return source;
	}
	
	public void setSource(String source) {
		this.source = source;
	}

	public Long getRemainTimeInMs() {
		return remainTimeInMs;
	}

	public void setRemainTimeInMs(Long remainTimeInMs) {
		this.remainTimeInMs = remainTimeInMs;
	}

	public Long getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void setUnreadMsgCount(Long unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}
	
	public String getLoginUserAvatar() {
		return loginUserAvatar;
	}

	public void setLoginUserAvatar(String loginUserAvatar) {
		this.loginUserAvatar = loginUserAvatar;
	}

	public String getConverserAvatar() {
		return converserAvatar;
	}

	public void setConverserAvatar(String converserAvatar) {
		this.converserAvatar = converserAvatar;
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

	public void setBlockedByLoginUser(boolean blockedByLoginUser) {
		this.blockedByLoginUser = blockedByLoginUser;
	}

	public Boolean getSecretBlockedByLoginUser() {
		return secretBlockedByLoginUser;
	}

	/**
	 * Takes a primitive, so after any call the field is non-null and isAuthor returns true,
	 * whichever value is passed.
	 */
	public void setSecretBlockedByLoginUser(boolean secretBlockedByLoginUser) {
		this.secretBlockedByLoginUser = secretBlockedByLoginUser;
	}
	
	/**
	 * True exactly when secretBlockedByLoginUser holds a value, set either through the long
	 * constructor with a non-null argument or through the setter. Whether that value is true or
	 * false is not consulted.
	 */
	public boolean isAuthor() {
		return secretBlockedByLoginUser != null;
	}

	public Long getTotalTimeInMs() {
		return totalTimeInMs;
	}

	/**
	 * Unboxing into the primitive field means null throws NullPointerException.
	 */
	public void setTotalTimeInMs(Long totalTimeInMs) {
		this.totalTimeInMs = totalTimeInMs;
	}

	@Override
	public String toString() {
		return "MobileConversation [id=" + id + ", secretId=" + secretId
				+ ", content=" + content + ", imageUrl=" + imageUrl
				+ ", source=" + source + ", remainTimeInMs=" + remainTimeInMs
				+ ", totalTimeInMs=" + totalTimeInMs + ", unreadMsgCount="
				+ unreadMsgCount + ", loginUserAvatar=" + loginUserAvatar
				+ ", converserAvatar=" + converserAvatar
				+ ", blockedByConverser=" + blockedByConverser
				+ ", blockedByLoginUser=" + blockedByLoginUser
				+ ", secretBlockedByLoginUser=" + secretBlockedByLoginUser
				+ "]";
	}
}
