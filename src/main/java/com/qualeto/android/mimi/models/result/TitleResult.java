package com.qualeto.android.mimi.models.result;

/**
 * Carries one title, null until setTitle is called.
 */
public class TitleResult extends ApiResult {
    private String title;

    public TitleResult(int code, String message) {
        super(code, message);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
