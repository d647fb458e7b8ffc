/*
 * Holds a raw circle record with an id, a name, an organization type, a status, a joined flag and
 * a mobile organization type, and converts it into the app's circle models. Static converters
 * build a Crowd, an OrganizationV2 or a CircleCategory from one record. The list converters pass
 * each element through a single-record converter and drop the null results. They always return a
 * new list, which is empty for null or empty input, and parseToCircles picks the target type per
 * record from mobileOrganizationType.
 */
package com.qualeto.android.mimi.models.entities.circle;

import com.qualeto.android.mimi.models.entities.profile.CircleCategory;

import java.util.ArrayList;
import java.util.List;

public class DumpCircle {

    protected String id;
    protected String name;

    private OrganizationType type;

    private CircleStatus circleStatus;

    private boolean joined;

    private OrganizationType mobileOrganizationType;

    /**
     * The no-argument constructor leaves every field null and joined false, and the converters
     * pass those values through unchanged.
     */
    public DumpCircle() {

    }

    public DumpCircle(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public OrganizationType getType() {
        return type;
    }

    public CircleStatus getCircleStatus() {
        return circleStatus;
    }

    public boolean isJoined() {
        return joined;
    }

    public OrganizationType getMobileOrganizationType() {
        return mobileOrganizationType;
    }

    public static Crowd parseToCrowd(DumpCircle dumpCircle) {
        return dumpCircle == null ? null : new Crowd(dumpCircle.getId(), dumpCircle.getName());
    }

    public static OrganizationV2 parseToOrganizationV2(DumpCircle dumpCircle) {
        if (dumpCircle == null) {
            return null;
        }
        // Only id, name, type and circleStatus are copied; joined and mobileOrganizationType are
        // not carried over, and organizationValidationNeeded keeps its default of false.
        OrganizationV2 organizationV2 = new OrganizationV2();
        organizationV2.setId(dumpCircle.getId());
        organizationV2.setName(dumpCircle.getName());
        organizationV2.setType(dumpCircle.getType());
        organizationV2.setCircleStatus(dumpCircle.getCircleStatus());
        return organizationV2;
    }

    private static CircleCategory parseToCircleCategory(DumpCircle dumpCircle) {
        if (dumpCircle == null) {
            return null;
        }
        // Only id and name go through the constructor and joined and mobileOrganizationType are
        // set afterwards, while type and circleStatus are dropped.
        CircleCategory circleCategory = new CircleCategory(dumpCircle.getId(), dumpCircle.getName());
        circleCategory.setJoined(dumpCircle.isJoined());
        circleCategory.setMobileOrganizationType(dumpCircle.getMobileOrganizationType());
        return circleCategory;
    }

    public static List<CircleCategory> parseToCircleCategories(List<DumpCircle> dumpCircles) {
        List<CircleCategory> result = new ArrayList<CircleCategory>();
        if (dumpCircles == null || dumpCircles.isEmpty()) {
            return result;
        }
        for (DumpCircle dumpCircle : dumpCircles) {
            // Elements are not null-checked here; a null element makes the converter return null,
            // and that result is skipped below.
            CircleCategory circleCategory = DumpCircle.parseToCircleCategory(dumpCircle);
            if (circleCategory != null) {
                result.add(circleCategory);
            }
        }
        return result;
    }

    private static Circle parseCircle(DumpCircle dumpCircle) {
        // A non-null mobileOrganizationType selects CircleCategory, otherwise OrganizationV2; for
        // example, a record with mobileOrganizationType set and type COMPANY still becomes a
        // CircleCategory, and its type is ignored.
        return dumpCircle == null ? null : dumpCircle.getMobileOrganizationType() != null ? parseToCircleCategory(dumpCircle)
                : parseToOrganizationV2(dumpCircle);
    }

    public static List<Circle> parseToCircles(List<DumpCircle> dumpCircles) {
        List<Circle> result = new ArrayList<Circle>();
        if (dumpCircles == null || dumpCircles.isEmpty()) {
            return result;
        }
        for (DumpCircle dumpCircle : dumpCircles) {
            Circle circle = parseCircle(dumpCircle);
            if (circle != null) {
                result.add(circle);
            }
        }
        return result;
    }
}
