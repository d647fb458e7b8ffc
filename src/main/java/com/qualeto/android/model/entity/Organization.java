package com.qualeto.android.model.entity;

import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileOrganizationType;

import java.io.Serializable;

/**
 * The organization a secret was posted in, as stored by OrganizationDao.
 */
public class Organization implements Serializable {
    private static final long serialVersionUID = 4183405279271834012L;

    private String id;
    private String name;
    private OrganizationType type;

    public Organization() {
    }

    public Organization(String id, String name, OrganizationType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OrganizationType getType() {
        return type;
    }

    public void setType(OrganizationType type) {
        this.type = type;
    }

    /**
     * NONE, or no type, has no counterpart and gives a null type.
     */
    public MobileOrganization toMobileOrganization() {
        MobileOrganizationType mobileType = type == null || type == OrganizationType.NONE ? null
                : MobileOrganizationType.valueOf(type.name());
        return new MobileOrganization(id, name, mobileType);
    }
}
