/*
 * Base of the result classes, holding a code and message that only the constructor sets.
 */
package com.qualeto.android.mimi.models.result;

public class ApiResult {
    private String message;
    private int code;

    ApiResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only a code of exactly 0 counts as success.
     */
    public boolean isSuccess() {
        return code == 0;
    }
}
