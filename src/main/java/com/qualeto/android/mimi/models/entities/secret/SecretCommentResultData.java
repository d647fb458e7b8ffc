/*
 * Extends the secret page result with comment-loading details: an increment count, whether the
 * load was a paged comment load, and its direction.
 */
package com.qualeto.android.mimi.models.entities.secret;

public class SecretCommentResultData extends SecretResultData {

    /**
     * Passes the paging flags up to SecretResultData; direction is not set here and stays null
     * until setDirection is called.
     */
    public SecretCommentResultData(int increCount, boolean isLoadPageComments, boolean hasPrev, boolean hasNext) {
        super(hasPrev, hasNext);
        this.increCount = increCount;
        this.isLoadPageComments = isLoadPageComments;
    }

    private int increCount;
    private boolean isLoadPageComments;
    private LoadPageCommentDirection direction;

    public SecretCommentResultData() {
        super();
    }

    public int getIncreCount() {
        return increCount;
    }

    public void setIncreCount(int increCount) {
        this.increCount = increCount;
    }

    public boolean isLoadPageComments() {
        return isLoadPageComments;
    }

    public void setLoadPageComments(boolean isLoadPageComments) {
        this.isLoadPageComments = isLoadPageComments;
    }

    public LoadPageCommentDirection getDirection() {
        return direction;
    }

    public void setDirection(LoadPageCommentDirection direction) {
        this.direction = direction;
    }

    /**
     * Prints only the three fields declared here, not the inherited paging flags, secret or user.
     */
    @Override
    public String toString() {
        return "SecretCommentResultData [increCount=" + increCount
                + ", isLoadPageComments=" + isLoadPageComments + ", direction="
                + direction + "]";
    }
}
