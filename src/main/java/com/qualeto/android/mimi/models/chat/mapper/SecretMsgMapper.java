/*
 * Maps a secret message to a ChatMsgSecret holding the secret's id, content and image URL.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSecret;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSecretMessage;

public class SecretMsgMapper extends ChatMessageMapper {
    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        ChatMsgSecret secret = new ChatMsgSecret();
        // Casts without a type check, so any other MobileChatMessage here throws
        // ClassCastException; ChatMsgMapperFactory passes only MobileChatSecretMessage instances.
        MobileChatSecretMessage msg = (MobileChatSecretMessage) mobileChatMessage;
        secret.setSecretContent(msg.getSecretContent());
        secret.setSecretId(msg.getSecretId());
        secret.setSecretImageUrl(msg.getSecretImageUrl());

        return secret;
    }
}
