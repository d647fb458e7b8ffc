/*
 * Payload for a group membership change. It carries the member's id and avatar, a kick reason, a
 * removed-member count and a status. The status is resolved lazily, either from an explicit value
 * or from a deprecated string.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.models.entities.GroupMemberStatus;

public class ChatMsgGroupMember extends ChatMsgItemBase {

	private String memberId;
	private String memberAvatar;
	
	private String kickedReason;
	/**
	 * A boxed Long, so it stays null when no count was given.
	 */
	private Long removedMemberCount;
	
	/**
	 * Only read by getStatus, as a fallback when status is null.
	 */
	@Deprecated
	private String memberStatus;
	
	private GroupMemberStatus status;
	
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

	public String getKickedReason() {
		return kickedReason;
	}
	
	public void setKickedReason(String kickedReason) {
		this.kickedReason = kickedReason;
	}

	public Long getRemovedMemberCount() {
		return removedMemberCount;
	}

	public void setRemovedMemberCount(Long removedMemberCount) {
		this.removedMemberCount = removedMemberCount;
	}
	
	/**
	 * An explicit status wins; otherwise the legacy string is parsed. The result is cached in
	 * status, so later changes to memberStatus have no effect once this has run.
	 */
	public GroupMemberStatus getStatus() {
		if(this.status == null){
			if(this.memberStatus != null)
				this.status = GroupMemberStatus.parseGroupMemberStatus(this.memberStatus);
			else
				this.status = GroupMemberStatus.FORCE_JOINED;//没有旧状态时默认为强制加入
		}
		return status;
	}
	
	public void setStatus(GroupMemberStatus status) {
		this.status = status;
	}

}
