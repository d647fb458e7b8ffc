/*
 * Values for where a user's organization setting stands.
 */
package com.qualeto.mimi.model.domain.mobile.status;

public enum MobileUserOrganizationStatus {
	NOT_SET, NOT_IN, SUGGEST_UPDATE;
}
