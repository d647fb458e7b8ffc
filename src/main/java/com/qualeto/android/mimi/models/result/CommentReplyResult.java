package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.secret.Comment;

/**
 * Carries a secret id, a comment and a local comment. All three are null until their setters are called.
 */
public class CommentReplyResult extends ApiResult {
    private String secretId;
    private Comment comment;
    private Comment localComment;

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

    public Comment getLocalComment() {
        return localComment;
    }

    public void setLocalComment(Comment localComment) {
        this.localComment = localComment;
    }
}
