package com.qualeto.android.model.chat.entity.chatmsg;

/**
 * A member joined, left or was removed from a group chat; memberStatus is the server's status
 * name.
 */
public class ChatMsgGroupMember extends ChatMsgItemBase {
	private String memberId;
	private String memberAvatar;
	private String memberStatus;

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

	public String getMemberStatus() {
		return memberStatus;
	}

	public void setMemberStatus(String memberStatus) {
		this.memberStatus = memberStatus;
	}
}
