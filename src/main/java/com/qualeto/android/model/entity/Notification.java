/*
 * Client-side form of a server MobileNotification about a secret. The constructor copies the read
 * state, the like and comment flags and counts, and the new-comments list. It wraps the secret's
 * id, content, image url and subscription into a Secret. Getters and setters expose every field.
 * equals and hashCode compare the same seven fields, so two notifications built from the same data
 * are equal and hash alike, and toString prints those same fields.
 */
package com.qualeto.android.model.entity;

import com.qualeto.mimi.model.domain.mobile.MobileComment;
import com.qualeto.mimi.model.domain.mobile.MobileNotification;

import java.util.LinkedList;

public class Notification {
    private Secret secret;

    private boolean read;
    private boolean aboutLike;
    private boolean aboutComment;
    private int numAboutLike;
    private int numAboutComment;

    /**
     * The value 3 is exposed only through the static getNewCommentLimit.
     */
    private static final int NEW_COMMENT_LIMIT = 3;
    /**
     * Starts as an empty list for the no-argument constructor; the other constructor replaces it
     * with the server's list.
     */
    private LinkedList<MobileComment> newComments = new LinkedList<MobileComment>();
    
    public Notification() {}
    
    public Notification(MobileNotification mobileNotification) {
        this.secret = new Secret(mobileNotification.getSecretId(), mobileNotification.getContent(), mobileNotification.getImageUrl(), mobileNotification.isSubscribed());
        this.read = mobileNotification.isRead();
        this.aboutLike = mobileNotification.isAboutLike();
        this.aboutComment = mobileNotification.isAboutComment();
        this.numAboutLike = mobileNotification.getNumAboutLike();
        this.numAboutComment = mobileNotification.getNumAboutComment();
        // The cast needs the server's list to be a LinkedList or null, otherwise it throws
        // ClassCastException. The list is shared, not copied, so edits through getNewComments
        // change it.
        this.newComments = (LinkedList<MobileComment>) mobileNotification.getNewComments();
    }

    public Secret getSecret() {
        return secret;
    }

    public void setSecret(Secret secret) {
        this.secret = secret;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isAboutLike() {
        return aboutLike;
    }

    public void setAboutLike(boolean aboutLike) {
        this.aboutLike = aboutLike;
    }

    public boolean isAboutComment() {
        return aboutComment;
    }

    public void setAboutComment(boolean aboutComment) {
        this.aboutComment = aboutComment;
    }

    public int getNumAboutLike() {
        return numAboutLike;
    }

    public void setNumAboutLike(int numAboutLike) {
        this.numAboutLike = numAboutLike;
    }

    public int getNumAboutComment() {
        return numAboutComment;
    }

    public void setNumAboutComment(int numAboutComment) {
        this.numAboutComment = numAboutComment;
    }

    public LinkedList<MobileComment> getNewComments() {
        return newComments;
    }

    public void setNewComments(LinkedList<MobileComment> newComments) {
        this.newComments = newComments;
    }
    
    public static int getNewCommentLimit() {
        return NEW_COMMENT_LIMIT;
    }
    
    @Override
    public int hashCode() {
        // Each boolean hashes to 1231 or 1237 as Boolean.hashCode does, and each step multiplies
        // by 31 before adding, with int overflow wrapping. For example, aboutComment true makes
        // the first step 31*1+1231 = 1262.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((aboutComment) ? 1231 : 1237);
        result = prime * result + ((aboutLike) ? 1231 : 1237);
        result = prime * result
                + ((newComments == null) ? 0 : newComments.hashCode());
        result = prime * result + (numAboutComment);
        result = prime * result + ((numAboutLike));
        // Written negated, but it maps the same way: read true gives 1231 and read false gives
        // 1237.
        result = prime * result + (( !read) ? 1237 : 1231);
        result = prime * result + ((secret != null ? secret.hashCode() : 0));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof also accepts subclasses of Notification whose fields match.
        if ( !(obj instanceof Notification))
            return false;
        Notification other = (Notification) obj;
        if (aboutComment != other.aboutComment)
            return false;
        if (aboutLike != other.aboutLike)
            return false;
        // Lists compare element by element in order, so the same comments in a different order
        // make the notifications unequal.
        if (newComments == null) {
            if (other.newComments != null)
                return false;
        } else if ( !newComments.equals(other.newComments))
            return false;
        if (numAboutComment != other.numAboutComment)
            return false;
        if (numAboutLike != other.numAboutLike)
            return false;
        if (read != other.read)
            return false;
        // Secret equality is left to Secret.equals, which matches the hash step that uses
        // secret.hashCode.
        if (secret == null) {
            if (other.secret != null)
                return false;
        } else if ( !secret.equals(other.secret))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Notification [secret=" + secret + ", read=" + read
                + ", aboutLike=" + aboutLike + ", aboutComment="
                + aboutComment + ", numAboutLike=" + numAboutLike
                + ", numAboutComment=" + numAboutComment + ", newComments="
                + newComments + "]";
    }
}
