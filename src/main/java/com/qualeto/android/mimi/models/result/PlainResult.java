/*
 * Result with only the base code and message, nothing added.
 */
package com.qualeto.android.mimi.models.result;

public class PlainResult extends ApiResult {
    public PlainResult(int code, String message) {
        super(code, message);
    }
}
