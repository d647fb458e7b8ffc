/*
 * A Circle subclass with a joined flag and an organization type, built from MobileCircleCategory
 * records. equals and hashCode extend Circle's versions with these two fields, so categories that
 * match as circles but differ in joined status are unequal.
 */
package com.qualeto.android.mimi.models.entities.profile;

import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.mimi.model.domain.mobile.MobileCircleCategory;

import java.util.ArrayList;
import java.util.List;

public class CircleCategory extends Circle {
    private boolean joined;
    private OrganizationType mobileOrganizationType;

    public CircleCategory() {
    }

    public CircleCategory(String id, String name) {
        super(id, name);
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public OrganizationType getMobileOrganizationType() {
        return mobileOrganizationType;
    }

    public void setMobileOrganizationType(OrganizationType mobileOrganizationType) {
        this.mobileOrganizationType = mobileOrganizationType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain CircleCategory, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CircleCategory that = (CircleCategory) o;

        return joined == that.joined &&
                mobileOrganizationType == that.mobileOrganizationType;
    }

    @Override
    public int hashCode() {
        // Mixes in the same fields that equals checks. For example, a super hash of 7 with joined
        // true and a null type gives 31*7+1 = 218, then 31*218+0 = 6758.
        int result = super.hashCode();
        result = 31 * result + (joined ? 1 : 0);
        result = 31 * result + (mobileOrganizationType != null ? mobileOrganizationType.hashCode() : 0);
        return result;
    }

    /**
     * The argument is dereferenced without a null check, so passing null throws
     * NullPointerException.
     */
    public static CircleCategory parseCircleCategory(MobileCircleCategory mobileCircleCategory) {
        CircleCategory circleCategory = new CircleCategory();
        circleCategory.setId(mobileCircleCategory.getId());
        circleCategory.setName(mobileCircleCategory.getName());
        circleCategory.setJoined(mobileCircleCategory.isJoined());
        circleCategory.setMobileOrganizationType(OrganizationType.parseOrganizationType(mobileCircleCategory.getMobileOrganizationType()));
        return circleCategory;
    }

    /**
     * A null list gives an empty list. Otherwise each element maps one-to-one in order, and null
     * elements are not filtered out, so they reach parseCircleCategory.
     */
    public static List<CircleCategory> parseCircleCategories(List<MobileCircleCategory> mobileCircleCategories) {
        List<CircleCategory> categories = new ArrayList<>();
        if (mobileCircleCategories != null) {
            for (MobileCircleCategory mobileCircleCategory : mobileCircleCategories) {
                categories.add(parseCircleCategory(mobileCircleCategory));
            }
        }
        return categories;
    }
}
