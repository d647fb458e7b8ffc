/*
 * Values recording whether a group member was banned by reports, or unbanned and by whom.
 */
package com.qualeto.mimi.model.domain.mobile.status;

public enum MobileGroupMemberBanStatus {
	BANED_BY_REPORTS, UNBANED_BY_SYSTEM, UNBANED_BY_OWNER, UNBANED_BY_VIP
}
