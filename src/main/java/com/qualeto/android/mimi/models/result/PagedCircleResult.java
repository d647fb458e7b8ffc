package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.circle.Circle;

import java.util.List;

/**
 * fullSearch is false until set, so an unfilled result reads as a prediction result. circles and
 * keyword are null until set.
 */
public class PagedCircleResult extends ApiResult {
    private List<Circle> circles;
    private boolean fullSearch;
    private String keyword;

    public PagedCircleResult(int code, String message) {
        super(code, message);
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public void setCircles(List<Circle> circles) {
        this.circles = circles;
    }

    public boolean isFullSearch() {
        return fullSearch;
    }

    public void setFullSearch(boolean fullSearch) {
        this.fullSearch = fullSearch;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
