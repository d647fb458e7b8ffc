/*
 * Adds one text string to the base result; it is null until set.
 */
package com.qualeto.android.mimi.models.result;

public class TextResult extends ApiResult {
    private String text;

    public TextResult(int code, String message) {
        super(code, message);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
