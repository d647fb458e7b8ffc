/*
 * Pairs a secret id with two Comment objects; the id and localComment are fixed at construction,
 * while comment alone can be replaced through setComment.
 */
package com.qualeto.android.mimi.models.entities.secret;

public class SendCommnetResult {

    private String secretId;
    private Comment comment;
    private Comment localComment;

    public SendCommnetResult(String secretId, Comment comment, Comment localComment) {
        this.secretId = secretId;
        this.comment = comment;
        this.localComment = localComment;
    }

    public String getSecretId() {
        return secretId;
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
}
