package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.secret.Comment;

/**
 * Carries a title, a comment and a reply. All three are null until their setters are called.
 */
public class CommentReplyResult extends ApiResult {
    private String title;
    private Comment comment;
    private Comment reply;

    public CommentReplyResult(int code, String message) {
        super(code, message);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public Comment getReply() {
        return reply;
    }

    public void setReply(Comment reply) {
        this.reply = reply;
    }
}
