package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.secret.Comment;

/**
 * Carries a secret id, a comment and a reply. All three are null until their setters are called.
 */
public class CommentReplyResult extends ApiResult {
    private String secretId;
    private Comment comment;
    private Comment reply;

    public CommentReplyResult(int code, String message) {
        super(code, message);
    }

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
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
