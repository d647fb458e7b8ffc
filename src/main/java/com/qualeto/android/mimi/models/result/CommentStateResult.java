package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.secret.Comment;

/**
 * Carries a comment and a reply flag. The comment is null and reply is false until they are set.
 */
public class CommentStateResult extends ApiResult {
    private Comment comment;
    private boolean reply;

    public CommentStateResult(int code, String message) {
        super(code, message);
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public boolean isReply() {
        return reply;
    }

    public void setReply(boolean reply) {
        this.reply = reply;
    }
}
