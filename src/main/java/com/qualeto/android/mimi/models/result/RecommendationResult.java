/*
 * Carries a recommendation type, a list of tags and a list of recommended circle groups, on top of
 * the base code and message. All three are null until set, so callers must check the ones they
 * need.
 */
package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.circle.RecommendedCircle;
import com.qualeto.android.mimi.models.entities.discover.RecommendType;

import java.util.List;

public class RecommendationResult extends ApiResult {
    private RecommendType type;
    private List<String> tags;
    /**
     * Nested lists: the outer list holds the groups, and each inner list holds the recommended
     * circles of one group.
     */
    private List<List<RecommendedCircle>> recommendedGroups;

    public RecommendationResult(int code, String message) {
        super(code, message);
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<List<RecommendedCircle>> getRecommendedGroups() {
        return recommendedGroups;
    }

    public void setRecommendedGroups(List<List<RecommendedCircle>> recommendedGroups) {
        this.recommendedGroups = recommendedGroups;
    }

    public RecommendType getType() {
        return type;
    }

    public void setType(RecommendType type) {
        this.type = type;
    }
}
