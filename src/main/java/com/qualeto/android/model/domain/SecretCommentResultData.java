/*
 * Comment-page result that adds loading details to the comments and paging flags held by
 * BaseSecretResultData. The full constructor passes the comments, hasPrev and hasNext to the
 * parent and keeps the rest here.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileComment;

import java.util.List;

public class SecretCommentResultData extends BaseSecretResultData {
    /**
     * A plain int with no range check; it is 0 after the no-argument constructor.
     */
    private int increCount;
    private boolean isLoadPageComments;
    /**
     * Boxed, so it can be null; that is its value after the no-argument constructor.
     */
    private Integer loadType;
    /**
     * Neither constructor sets this, so it is false until setAboutSort runs.
     */
    private boolean aboutSort;

    /**
     * Leaves every field here at its default and gives the parent no comments or paging flags.
     */
    public SecretCommentResultData() {
    }

    /**
     * Hands the comment list and both paging flags to BaseSecretResultData before setting the
     * three fields kept here.
     */
    public SecretCommentResultData(int increCount, boolean isLoadPageComments, Integer loadType, List<MobileComment> comments, boolean hasPrev, boolean hasNext) {
        super(comments, hasPrev, hasNext);
        this.increCount = increCount;
        this.isLoadPageComments = isLoadPageComments;
        this.loadType = loadType;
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

    public Integer getLoadType() {
        return loadType;
    }

    public void setLoadType(Integer loadType) {
        this.loadType = loadType;
    }

    public boolean isAboutSort() {
        return aboutSort;
    }

    public void setAboutSort(boolean aboutSort) {
        this.aboutSort = aboutSort;
    }

    /**
     * Appends the parent's toString so the comments and paging state show in the same line.
     */
    @Override
    public String toString() {
        return "SecretCommentResultData [increCount=" + increCount + ", isLoadPageComments=" + isLoadPageComments
                + ", loadType=" + loadType + ", aboutSort=" + aboutSort + ", toString()=" + super.toString() + "]";
    }

}
