/*
 * Adds one content string to the base result; it stays null until setContent runs.
 */
package com.qualeto.android.mimi.models.result;

public class ContentResult extends ApiResult {
    private String content;

    public ContentResult(int code, String message) {
        super(code, message);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
