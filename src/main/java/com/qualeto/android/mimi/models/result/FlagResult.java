/*
 * Adds one enabled flag to the base result; it reads false until setEnabled is called.
 */
package com.qualeto.android.mimi.models.result;

public class FlagResult extends ApiResult {
    private boolean enabled;

    public FlagResult(int code, String message) {
        super(code, message);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
