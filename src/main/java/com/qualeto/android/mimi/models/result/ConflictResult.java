/*
 * Result type with no fields beyond the base code and message.
 */
package com.qualeto.android.mimi.models.result;

public class ConflictResult extends ApiResult {
    public ConflictResult(int code, String message) {
        super(code, message);
    }
}
