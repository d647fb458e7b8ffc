/*
 * Lists the eight membership states that MobileGroupChat's status field can hold.
 */
package com.qualeto.mimi.model.domain.mobile;

public enum MobileGroupMemberStatus {
  FORCE_JOINED, JOINED, NOTJOINED, QUITED, AUTO_QUITED, KICKED, DISMISSED, REMOVED
}
