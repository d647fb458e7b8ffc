/*
 * Payload for a group ban or unban event. It names the member and their avatar, and holds a status
 * code from the nested Status values, a ban id and two display flags. The class only stores
 * values, and ChatMessage maps it to the GROUP_BANNED_MEMBER type.
 */
package com.qualeto.android.mimi.models.entities.chat;

/**
 * 群中某个成员被禁言的响应内容
 */
public class ChatMsgGroupBannedMember extends ChatMsgItemBase {

	private String memberId;
	private String memberAvatar;
	
	/**
	 * Expected to hold one of the Status codes below, but nothing here checks it; the default of 0
	 * matches none of them.
	 */
	private int status;
	private String banId;
	private boolean memberIsLoginUser;
	private boolean canShowBanDetail;
	
	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getMemberAvatar() {
		return memberAvatar;
	}

	public void setMemberAvatar(String memberAvatar) {
		this.memberAvatar = memberAvatar;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getBanId() {
		return banId;
	}

	public void setBanId(String banId) {
		this.banId = banId;
	}

	public boolean isMemberIsLoginUser() {
		return memberIsLoginUser;
	}

	public void setMemberIsLoginUser(boolean memberIsLoginUser) {
		this.memberIsLoginUser = memberIsLoginUser;
	}

	public boolean isCanShowBanDetail() {
		return canShowBanDetail;
	}

	public void setCanShowBanDetail(boolean canShowBanDetail) {
		this.canShowBanDetail = canShowBanDetail;
	}

	/**
	 * Code 1 marks a ban caused by reports, and codes 2 to 4 mark the different ways the ban was
	 * lifted.
	 */
	public static class Status {
		public static final int BANED_BY_REPORTS = 1;
		public static final int UNBANED_BY_SYSTEM = 2;
		public static final int UNBANED_BY_OWNER = 3;
		public static final int UNBANED_BY_VIP = 4;
	}

}
