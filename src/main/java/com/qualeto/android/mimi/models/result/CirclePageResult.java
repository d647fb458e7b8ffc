package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.circle.Circle;

import java.util.List;

/**
 * Carries a page of circles and a search keyword. Both are null until set; the keyword is kept
 * exactly as given.
 */
public class CirclePageResult extends ApiResult {
    private List<Circle> circles;
    private String keyword;

    public CirclePageResult(int code, String message) {
        super(code, message);
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public void setCircles(List<Circle> circles) {
        this.circles = circles;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
