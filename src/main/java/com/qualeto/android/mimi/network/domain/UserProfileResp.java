/*
 * Holds a user's profile, privilege, and company and school counts, with getters only. The
 * organizationValidated flag is the only field that also has a setter.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileUserPrivilege;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

/**
 * 获取用户资料
 *
 */
public class UserProfileResp {
    private long companyCount;
    private long schoolCount;
    private MobileUserProfile profile;
    private MobileUserPrivilege privilege;
    /**
     * This flag is primitive, so it reads as false unless set. setOrganizationValidated lets code
     * change it after the object is filled, unlike every other field here.
     */
    private boolean organizationValidated;

    public long getCompanyCount() {
        return companyCount;
    }

    public long getSchoolCount() {
        return schoolCount;
    }

    public MobileUserProfile getProfile() {
        return profile;
    }

    public MobileUserPrivilege getPrivilege() {
        return privilege;
    }

    public boolean isOrganizationValidated() {
        return organizationValidated;
    }

    public void setOrganizationValidated(boolean organizationValidated) {
        this.organizationValidated = organizationValidated;
    }
}
