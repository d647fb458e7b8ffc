/*
 * Chat message wrapper of type IMAGE that adds a local image path, its EXIF orientation and an
 * autoRemove flag. All three are set once in the constructor and have no setters.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;

public class WrappedImageChatMessage extends WrappedChatMessage {
    private String imagePath;
    private int imageExifOrientation;
    private boolean autoRemove;

    public WrappedImageChatMessage(MobileChatUserMessage message, String imagePath, int imageExifOrientation, boolean autoRemove) {
        // Fixes the wrapper type to IMAGE, so callers pass only the message.
        super(message, ChatMessage.Type.IMAGE);
        this.imagePath = imagePath;
        this.autoRemove = autoRemove;
        this.imageExifOrientation = imageExifOrientation;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getImageExifOrientation() {
        return imageExifOrientation;
    }

    public boolean isAutoRemove() {
        return autoRemove;
    }

    @Override
    public String toString() {
        // Prints only this class's three fields, not the wrapped message.
        return "WrappedImageChatMessage [imagePath=" + imagePath + ", imageExifOrientation="
                + imageExifOrientation + ", autoRemove=" + autoRemove + "]";
    }
}
