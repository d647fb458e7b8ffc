package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.circle.Circle;

import java.util.List;

/**
 * fullSearch is false until set, so an unfilled result reads as a prediction result. circles and
 * nextCursor are null until set.
 */
public class PagedCircleResult extends ApiResult {
    private List<Circle> circles;
    private boolean fullSearch;
    private String nextCursor;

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

    public String getNextCursor() {
        return nextCursor;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }
}
