package com.qualeto.android.mimi.models.entities;

import com.qualeto.mimi.model.domain.mobile.MobileGroupChatImpact;

/**
 * How much a member's messages count in a group chat: likes received and rank (null when
 * unranked).
 */
public class GroupChatImpact {
	private long msgLikeCount;
	private Long rank;
	private boolean vip;

	public long getMsgLikeCount() {
		return msgLikeCount;
	}

	public Long getRank() {
		return rank;
	}

	public boolean isVip() {
		return vip;
	}

	/**
	 * Returns null for a null input.
	 */
	public static GroupChatImpact parseGroupChatImpact(MobileGroupChatImpact mobileImpact) {
		if (mobileImpact == null) {
			return null;
		}
		GroupChatImpact impact = new GroupChatImpact();
		impact.msgLikeCount = mobileImpact.getMsgLikeCount();
		impact.rank = mobileImpact.getRank();
		impact.vip = mobileImpact.isVip();
		return impact;
	}
}
