/*
 * Carries two comments, a first and a last, alongside the base result code and message. Each is
 * null until its setter is called, and the getters return the stored reference.
 */
package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.secret.Comment;

public class CommentPairResult extends ApiResult {
    private Comment firstComment;
    private Comment lastComment;

    public CommentPairResult(int code, String message) {
        super(code, message);
    }

    public Comment getFirstComment() {
        return firstComment;
    }

    public void setFirstComment(Comment firstComment) {
        this.firstComment = firstComment;
    }

    public Comment getLastComment() {
        return lastComment;
    }

    public void setLastComment(Comment lastComment) {
        this.lastComment = lastComment;
    }
}
