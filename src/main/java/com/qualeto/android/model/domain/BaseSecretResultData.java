/*
 * Holds a list of comments together with the hasPrev and hasNext flags, set through the
 * constructor or setters and read back unchanged.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileComment;

import java.util.List;

public class BaseSecretResultData {
    private List<MobileComment> comments;
    private boolean hasPrev;
    private boolean hasNext;

    /**
     * Leaves comments null, so getComments returns null until setComments is called.
     */
    public BaseSecretResultData() {

    }

    public BaseSecretResultData(List<MobileComment> comments,
                                boolean hasPrev, boolean hasNext) {
        this.comments = comments;
        this.hasPrev = hasPrev;
        this.hasNext = hasNext;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this object.
     */
    public List<MobileComment> getComments() {
        return this.comments;
    }

    public void setComments(List<MobileComment> comments) {
        this.comments = comments;
    }

    public boolean hasPrev() {
        return this.hasPrev;
    }

    public void setHasPrev(boolean hasPrev) {
        this.hasPrev = hasPrev;
    }

    public boolean hasNext() {
        return this.hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    @Override
    public String toString() {
        return "BaseSecretResultData [comments=" + this.comments
                + ", hasPrev=" + this.hasPrev + ", hasNext=" + this.hasNext
                + "]";
    }

}
