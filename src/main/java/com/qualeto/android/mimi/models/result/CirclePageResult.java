package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.circle.Circle;

import java.util.List;

/**
 * Carries a page of circles and a cursor string. Both are null until set; the cursor is kept
 * exactly as given.
 */
public class CirclePageResult extends ApiResult {
    private List<Circle> circles;
    private String cursor;

    public CirclePageResult(int code, String message) {
        super(code, message);
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public void setCircles(List<Circle> circles) {
        this.circles = circles;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }
}
