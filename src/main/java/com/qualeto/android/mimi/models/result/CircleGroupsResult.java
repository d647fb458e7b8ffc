package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.circle.Circle;

import java.util.List;

/**
 * Holds a list of industry names and a list of circle groups, each group itself a list. Both are null until
 * set.
 */
public class CircleGroupsResult extends ApiResult {
    private List<String> industryNames;
    private List<List<Circle>> circleGroups;

    public CircleGroupsResult(int code, String message) {
        super(code, message);
    }

    public List<String> getIndustryNames() {
        return industryNames;
    }

    public void setIndustryNames(List<String> industryNames) {
        this.industryNames = industryNames;
    }

    public List<List<Circle>> getCircleGroups() {
        return circleGroups;
    }

    public void setCircleGroups(List<List<Circle>> circleGroups) {
        this.circleGroups = circleGroups;
    }
}
