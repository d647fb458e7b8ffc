/*
 * Wraps a single comment with the base code and message; the comment stays null until setComment
 * is called.
 */
package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.secret.Comment;

public class CommentResult extends ApiResult {
    private Comment comment;

    public CommentResult(int code, String message) {
        super(code, message);
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }
}
