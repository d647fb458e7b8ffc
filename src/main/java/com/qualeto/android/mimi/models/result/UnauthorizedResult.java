/*
 * Result type adding nothing to the base code and message.
 */
package com.qualeto.android.mimi.models.result;

public class UnauthorizedResult extends ApiResult {
    public UnauthorizedResult(int code, String message) {
        super(code, message);
    }
}
