/*
 * Extends Circle with an organization type, a circle status and a validation-needed flag, and
 * builds instances from MobileOrganizationV2 records. equals and hashCode cover these three fields
 * on top of whatever Circle compares, so the two methods must change together.
 * parseOrganizationV2s maps a list element by element through parseOrganizationV2.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.qualeto.mimi.model.domain.mobile.MobileOrganizationV2;

import java.util.ArrayList;
import java.util.List;

public class OrganizationV2 extends Circle {

    /**
     * Fixes the version id used by Java serialization for this class.
     */
    private static final long serialVersionUID = 2985883121626143614L;

    private OrganizationType type;

    private CircleStatus circleStatus;

    private boolean organizationValidationNeeded;

    public OrganizationV2() {

    }

    public OrganizationV2(String id, String name, OrganizationType type, CircleStatus circleStatus) {
        super(id, name);

        this.type = type;
        this.circleStatus = circleStatus;
    }

    public OrganizationType getType() {
        return type;
    }

    public void setType(OrganizationType type) {
        this.type = type;
    }

    public CircleStatus getCircleStatus() {
        return circleStatus;
    }

    public void setCircleStatus(CircleStatus circleStatus) {
        this.circleStatus = circleStatus;
    }

    @Override
    public boolean isOrganizationValidationNeeded() {
        return organizationValidationNeeded;
    }

    @Override
    public void setOrganizationValidationNeeded(boolean organizationValidationNeeded) {
        this.organizationValidationNeeded = organizationValidationNeeded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because getClass is compared, a subclass instance never equals an OrganizationV2, even
        // when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Circle's equality must hold first; only then are the validation flag, the type and the
        // status compared, with the enums compared by identity.
        if (super.equals(o)) {
            OrganizationV2 that = (OrganizationV2) o;

            if (organizationValidationNeeded != that.organizationValidationNeeded) {
                return false;
            }

            if (type != that.type) {
                return false;
            }
            if (circleStatus != that.circleStatus) {
                return false;
            }

            return true;
        }


        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, mixed with a factor of 31: with a super hash h, a null
        // type, a null status and the flag true, the result is ((h*31+0)*31+0)*31+1.
        int result = super.hashCode();
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (circleStatus != null ? circleStatus.hashCode() : 0);
        result = 31 * result + (organizationValidationNeeded ? 1 : 0);
        return result;
    }

    public static OrganizationV2 parseOrganizationV2(MobileOrganizationV2 mobileOrganization) {
        if (mobileOrganization == null) {
            return null;
        }
        OrganizationV2 result = new OrganizationV2();
        result.id = mobileOrganization.getId();
        result.name = mobileOrganization.getName();
        // getType must be non-null and named COMPANY or SCHOOL, otherwise parseOrganizationType
        // throws.
        result.type = OrganizationType.parseOrganizationType(mobileOrganization.getType());
        result.circleStatus = CircleStatus.parseCircleStatus(mobileOrganization.getStatus());
        result.organizationValidationNeeded = mobileOrganization.isOrganizationValidationNeeded();
        return result;
    }

    public static List<OrganizationV2> parseOrganizationV2s(List<MobileOrganizationV2> mobileOrganizations) {
        List<OrganizationV2> result = new ArrayList<OrganizationV2>();

        // The input list must not be null, and a null element adds a null entry because
        // parseOrganizationV2 returns null for it.
        for (MobileOrganizationV2 mobileOrganization : mobileOrganizations) {
            result.add(parseOrganizationV2(mobileOrganization));
        }

        return result;
    }
}
