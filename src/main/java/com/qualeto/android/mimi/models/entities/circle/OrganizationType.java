/*
 * Lists organization kinds; parsing matches by constant name, so a null type or an unmatched name
 * throws.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.qualeto.mimi.model.domain.mobile.MobileOrganizationType;

public enum OrganizationType {
    COMPANY,
    SCHOOL;

    public static OrganizationType parseOrganizationType(MobileOrganizationType type) {
        return OrganizationType.valueOf(type.name());
    }
}
