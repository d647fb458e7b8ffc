/*
 * Represents a user chat message that shares a secret, keeping the secret's id, text and image URL
 * next to the sender data handled by the parent class.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatSecretMessage extends MobileChatUserMessage {

    /**
     * All three strings are set only through the public constructor and are not checked by
     * MobileChatUserMessage.equals or hashCode.
     */
    private String secretId, secretContent, secretImageUrl;

    MobileChatSecretMessage() {}

    public MobileChatSecretMessage(String id, MobileScopedUser user, Date date, boolean fromLoginUser, String localId, String secretId, String secretContent, String secretImageUrl, boolean vip) {
        super(id, user, date, fromLoginUser, localId, vip);
        this.secretId = secretId;
        this.secretContent = secretContent;
        this.secretImageUrl = secretImageUrl;
    }

    public String getSecretId() {
        return secretId;
    }

    public String getSecretContent() {
        return secretContent;
    }

    public String getSecretImageUrl() {
        return secretImageUrl;
    }

    @Override
    public String toString() {
        return "MobileChatSecretMessage [secretId=" + secretId + ", secretContent=" + secretContent + ", secretImageUrl=" + secretImageUrl + ", super=" + super.toString() + "]";
    }
}
