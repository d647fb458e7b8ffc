/*
 * Lists the three values of MobileOrganizationValidationType; no logic is attached to them here.
 */
package com.qualeto.mimi.model.domain.mobile;

public enum MobileOrganizationValidationType {
  POSITION,
  EMAIL,
  APPEAL
}
