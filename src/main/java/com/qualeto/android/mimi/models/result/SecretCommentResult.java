package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.Secret;

/**
 * Bundles a secret, a comment, a canTransfigure flag, an author and an avatar id. Each field keeps its default,
 * null or false, until its setter is called, so a result may carry only some of them.
 */
public class SecretCommentResult extends ApiResult {
    private Secret secret;
    private Comment comment;
    private boolean canTransfigure;
    private ScopedUser author;
    private String avatarId;

    public SecretCommentResult(int code, String message) {
        super(code, message);
    }

    public Secret getSecret() {
        return secret;
    }

    public void setSecret(Secret secret) {
        this.secret = secret;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public boolean isCanTransfigure() {
        return canTransfigure;
    }

    public void setCanTransfigure(boolean canTransfigure) {
        this.canTransfigure = canTransfigure;
    }

    public ScopedUser getAuthor() {
        return author;
    }

    public void setAuthor(ScopedUser author) {
        this.author = author;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }
}
