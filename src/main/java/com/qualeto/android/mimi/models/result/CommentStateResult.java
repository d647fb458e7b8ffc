package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.secret.Comment;

/**
 * Carries a comment and a hidden flag. The comment is null and hidden is false until they are set.
 */
public class CommentStateResult extends ApiResult {
    private Comment comment;
    private boolean hidden;

    public CommentStateResult(int code, String message) {
        super(code, message);
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
