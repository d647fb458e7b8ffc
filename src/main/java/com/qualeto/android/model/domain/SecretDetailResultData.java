/*
 * Detail-page result for one secret: the secret and its hot comments are kept here, and the
 * regular comments with their paging flags go to BaseSecretResultData.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.model.entity.Secret;
import com.qualeto.mimi.model.domain.mobile.MobileComment;

import java.util.List;

public class SecretDetailResultData extends BaseSecretResultData {
    private Secret secret;
    private List<MobileComment> hotComments;

    public SecretDetailResultData() {
    }

    /**
     * The hot comment list is kept apart from the regular comments passed to the parent, so the
     * same comment can appear in both.
     */
    public SecretDetailResultData(Secret secret, List<MobileComment> hotComments, List<MobileComment> comments, boolean hasPrev, boolean hasNext) {
        super(comments, hasPrev, hasNext);
        this.secret = secret;
        this.hotComments = hotComments;
    }

    public Secret getSecret() {
        return secret;
    }

    public void setSecret(Secret secret) {
        this.secret = secret;
    }

    public List<MobileComment> getHotComments() {
        return hotComments;
    }

    public void setHotComments(List<MobileComment> hotComments) {
        this.hotComments = hotComments;
    }

    /**
     * Prints the secret and the parent's text only, so hotComments never appears in this output.
     */
    @Override
    public String toString() {
        return "SecretDetailResultData [secret=" + secret + ", toString()="
                + super.toString() + "]";
    }

}
