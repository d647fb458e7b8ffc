/*
 * Carries a list of circles, a single circle, and start and end numbers, on top of the base code
 * and message. The list and circle stay null until set.
 */
package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.circle.Circle;

import java.util.List;

public class CircleListResult extends ApiResult {
    private List<Circle> circles;
    private Circle circle;

    /**
     * Both stay 0 until their setters run; the class offers no getter for either.
     */
    private long start, end;

    public CircleListResult(int code, String message) {
        super(code, message);
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public void setCircles(List<Circle> circles) {
        this.circles = circles;
    }

    public Circle getCircle() {
        return circle;
    }

    public void setCircle(Circle circle) {
        this.circle = circle;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
