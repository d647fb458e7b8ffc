/*
 * Values for a circle's state: normal, split or locked.
 */
package com.qualeto.mimi.model.domain.mobile.status;

public enum MobileCircleStatus {
	NORMAL, SPLITED, LOCKED
}
