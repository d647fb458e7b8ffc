/*
 * Carries the result of sending a comment: the secret id, the server's MobileComment and the
 * matching LocalComment. Only the MobileComment has a setter; the other two stay as the
 * constructor set them.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileComment;

public class SendCommnetResult {
    private LocalComment localComment;
    private String secretId;
    private MobileComment comment;

    public SendCommnetResult(String secretId, MobileComment comment, LocalComment localComment) {
        this.secretId = secretId;
        this.comment = comment;
        this.localComment = localComment;
    }

    public String getSecretId() {
        return secretId;
    }

    public MobileComment getComment() {
        return comment;
    }

    public void setComment(MobileComment comment) {
        this.comment = comment;
    }

    public LocalComment getLocalComment() { return localComment; }
}
