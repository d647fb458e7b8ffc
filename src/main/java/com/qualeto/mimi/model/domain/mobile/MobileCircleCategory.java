/*
 * Represents a circle that also records an organization type and whether the user has joined it.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileCircleCategory extends MobileCircle {
    private static final long serialVersionUID = -3321333441896473284L;
    private MobileOrganizationType mobileOrganizationType;
    private Boolean joined;

    MobileCircleCategory() {
    }

    public MobileCircleCategory(String id, String name, MobileOrganizationType mobileOrganizationType, Boolean joined, boolean organizationValidationNeeded) {
        super(id, name,organizationValidationNeeded);
        this.mobileOrganizationType = mobileOrganizationType;
        this.joined = joined;
    }

    /**
     * Boolean.TRUE.equals treats a null joined as false, so callers get false rather than a
     * NullPointerException when the constructor received null.
     */
    public boolean isJoined() {
        return Boolean.TRUE.equals(joined);
    }

    /**
     * The parameter is a primitive, so after this call joined is never null.
     */
    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public MobileOrganizationType getMobileOrganizationType() {
        return mobileOrganizationType;
    }

    @Override
    public String toString() {
        return "MobileCircleCategory [mobileOrganizationType=" + mobileOrganizationType + ", joined=" + joined + ", super=" + super.toString() + "]";
    }

}
