/*
 * Lists the two kinds an organization can be, held in MobileOrganizationV2.type.
 */
package com.qualeto.mimi.model.domain.mobile;

public enum MobileOrganizationType {
  COMPANY,
  SCHOOL
}
