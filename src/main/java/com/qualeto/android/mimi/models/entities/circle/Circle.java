/*
 * Base model for circles. It converts server MobileCircle objects into local subclasses and
 * defines equality by id, name and validation flag. Jackson writes the class name with each
 * object, so a serialized subclass reads back as the same subclass.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.mimi.model.domain.mobile.MobileCircle;
import com.qualeto.mimi.model.domain.mobile.MobileCircleCategory;
import com.qualeto.mimi.model.domain.mobile.MobileCrowd;
import com.qualeto.mimi.model.domain.mobile.MobileOrganizationV2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * MINIMAL_CLASS writes the class name relative to this base type into the JSON, which lets Jackson
 * restore Crowd or OrganizationV2 rather than a plain Circle.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.MINIMAL_CLASS)
public class Circle implements Serializable {

    /**
     * CircleDao stores these constant names as text and reads them back with valueOf, so renaming
     * a constant breaks rows that are already saved.
     */
    public static enum CircleType {
        ORGANIZATION, CROWD, CIRCLE, CIRCLE_CATEGORY
    }

    private static final long serialVersionUID = 8808020711874735732L;

    protected String id;

    protected String name;
    
    private boolean organizationValidationNeeded;
    
    public Circle() {
    }

    /**
     * The id is left null, as for a circle that has no server id yet.
     */
    public Circle(String name) {
        this.id = null;
        this.name = name;
        this.organizationValidationNeeded = false;
    }

    public Circle(String id, String name) {
        this.id = id;
        this.name = name;
        this.organizationValidationNeeded = false;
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

    public boolean isOrganizationValidationNeeded() {
        return organizationValidationNeeded;
    }

    public void setOrganizationValidationNeeded(boolean organizationValidationNeeded) {
        this.organizationValidationNeeded = organizationValidationNeeded;
    }

    /**
     * Picks the subclass parser from the runtime type: MobileCrowd goes to Crowd,
     * MobileOrganizationV2 to OrganizationV2, and MobileCircleCategory to CircleCategory. A null
     * input, or any other MobileCircle type, returns null.
     */
    public static Circle parseCircle(MobileCircle mobileCircle) {
        Circle result = null;
        if (mobileCircle != null) {
            if (mobileCircle instanceof MobileCrowd) {
                result = Crowd.parseCrowd((MobileCrowd) mobileCircle);
            } else if (mobileCircle instanceof MobileOrganizationV2) {
                result = OrganizationV2.parseOrganizationV2((MobileOrganizationV2) mobileCircle);
            } else if (mobileCircle instanceof MobileCircleCategory) {
                result = CircleCategory.parseCircleCategory((MobileCircleCategory) mobileCircle);
            }

        }
        return result;
    }

    /**
     * A null or empty input gives an empty, mutable list. Inputs that parseCircle cannot map are
     * dropped, so the result can be shorter than the input.
     */
    public static List<Circle> parseCircles(List<MobileCircle> mobileCircleList) {
        List<Circle> result = new ArrayList<Circle>();
        if (mobileCircleList != null && !mobileCircleList.isEmpty()) {
            for (MobileCircle mobileCircle : mobileCircleList) {
                if(parseCircle(mobileCircle) != null) {
                    result.add(parseCircle(mobileCircle));
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is used instead of instanceof, so a Crowd and a Circle with the same id and
        // name are not equal.
        if (o == null || getClass() != o.getClass()) return false;

        Circle circle = (Circle) o;

        if (organizationValidationNeeded != circle.organizationValidationNeeded) return false;
        if (id != null ? !id.equals(circle.id) : circle.id != null) return false;
        return !(name != null ? !name.equals(circle.name) : circle.name != null);

    }

    @Override
    public int hashCode() {
        // This combines the same three fields as equals with the factor 31, which keeps equal
        // objects hashing alike. Null strings count as 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (organizationValidationNeeded ? 1 : 0);
        return result;
    }
}
