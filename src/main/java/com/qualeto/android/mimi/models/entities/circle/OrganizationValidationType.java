/*
 * Lists the organization validation methods with their display labels, and converts mobile
 * validation types by constant name.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.qualeto.mimi.model.domain.mobile.MobileOrganizationValidationType;

import java.util.ArrayList;
import java.util.List;

public enum OrganizationValidationType {
    POSITION("地理位置认证"),
    EMAIL("邮箱认证"),
    APPEAL("人工认证");

    private String name;

    OrganizationValidationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static List<OrganizationValidationType> parse(List<MobileOrganizationValidationType> organizationValidationTypes) {
        List<OrganizationValidationType> result = new ArrayList<OrganizationValidationType>();
        // The input list must not be null.
        for (MobileOrganizationValidationType validationType : organizationValidationTypes) {
            // valueOf throws IllegalArgumentException when a mobile type's name has no matching
            // constant here, which ends the whole conversion.
            OrganizationValidationType organizationValidationType = OrganizationValidationType.valueOf(validationType.name());
            if (organizationValidationType != null) {
                result.add(organizationValidationType);
            }
        }
        return result;
    }
}
