package com.qualeto.android.mimi.models.entities;

import com.qualeto.mimi.model.domain.mobile.MobileGroupMemberStatus;

/**
 * Where the login user stands in a group chat. Same constants as MobileGroupMemberStatus.
 */
public enum GroupMemberStatus {
	FORCE_JOINED, JOINED, NOTJOINED, QUITED, AUTO_QUITED, KICKED, DISMISSED, REMOVED;

	/**
	 * Matched by name; null gives null.
	 */
	public static GroupMemberStatus parseGroupMemberStatus(MobileGroupMemberStatus status) {
		return status == null ? null : GroupMemberStatus.valueOf(status.name());
	}

	/**
	 * Matched by name; null gives null, an unknown name throws IllegalArgumentException.
	 */
	public static GroupMemberStatus parseGroupMemberStatus(String status) {
		return status == null ? null : GroupMemberStatus.valueOf(status);
	}
}
