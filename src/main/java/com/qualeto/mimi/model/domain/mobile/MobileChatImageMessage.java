/*
 * Represents a user chat message that carries one image in two sizes, a thumbnail and a full
 * image. The sender fields are passed through to the parent user-message class.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatImageMessage extends MobileChatUserMessage {
    /**
     * Both images are set only by the public constructor; the class has no setters for them.
     */
    private MobileImage thumbnail, image;

    MobileChatImageMessage() {
    }

    public MobileChatImageMessage(String id, MobileImage thumbnail, MobileImage image, MobileScopedUser user, Date date, boolean fromLoginUser, String localId, boolean vip) {
        super(id, user, date, fromLoginUser, localId, vip);
        this.thumbnail = thumbnail;
        this.image = image;
    }

    public MobileImage getThumbnail() {
        return thumbnail;
    }

    public MobileImage getImage() {
        return image;
    }

    @Override
    public String toString() {
        return "MobileChatImageMessage [thumbnail=" + thumbnail + ", image=" + image + ", super=" + super.toString() + "]";
    }
}
