package com.qualeto.android.mimi.models.result;

/**
 * Carries one circle id, null until setCircleId is called.
 */
public class TitleResult extends ApiResult {
    private String circleId;

    public TitleResult(int code, String message) {
        super(code, message);
    }

    public String getCircleId() {
        return circleId;
    }

    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }
}
