/*
 * Lists the three states of a group chat application: processing, approved or rejected.
 */
package com.qualeto.mimi.model.domain.mobile;

public enum MobileGroupChatApplicationStatus {
  PROCESSING, APPROVED, REJECTED
}
