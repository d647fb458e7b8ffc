/*
 * Adds a notice string to the base result; it is null until setNotice is called.
 */
package com.qualeto.android.mimi.models.result;

public class NoticeResult extends ApiResult {
    private String notice;

    public NoticeResult(int code, String message) {
        super(code, message);
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }
}
