/*
 * Represents a user chat message holding an image in thumbnail and full sizes, plus a read flag.
 * The sender fields are passed to the parent, while read is kept here and can be changed later
 * through setRead.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatTransientImageMessage extends MobileChatUserMessage {
    private MobileImage thumbnail, image;
    private boolean read;   /*是否已经阅读*/

    MobileChatTransientImageMessage() {
    }

    public MobileChatTransientImageMessage(String messageKey, MobileImage thumbnail, MobileImage image, boolean read, MobileScopedUser user, Date createTime, boolean fromLoginUser, String localId, boolean vip) {
        super(messageKey, user, createTime, fromLoginUser, localId, vip);
        this.thumbnail = thumbnail;
        this.image = image;
        this.read = read;
    }

    public MobileImage getImage() {
        return image;
    }

    public MobileImage getThumbnail() {
        return thumbnail;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * This is the only field of this class with a setter, and changing it does not affect the
     * inherited equals or hashCode.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public String toString() {
        return "MobileChatTransientImageMessage [image=" + image + ", thumbnail=" + thumbnail + ", read=" + read + "," + super.toString() + "]";
    }

}
