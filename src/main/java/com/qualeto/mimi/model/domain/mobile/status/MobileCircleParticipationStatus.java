/*
 * Values for a user's participation state toward a circle.
 */
package com.qualeto.mimi.model.domain.mobile.status;

public enum MobileCircleParticipationStatus {
	CAN_JOIN, CAN_SUBSCRIBE, JOINED, SUBSCRIBED, SET
}
