/*
 * Turns a mobile anonymous-letter chat into an AnonymousLetterSingleChat entity. It overrides
 * createChat, takes the cached chat with the same id or a new one from findOrCreateChat, and
 * copies whether the login user started the chat.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.AnonymousLetterSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.mimi.model.domain.mobile.MobileAnonymousLetterChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

public class AnonymousLetterChatMapper extends SingleChatConverter {
    @Override
    protected SingleChatBase createChat(MobileSingleChat mobileChat) {
        AnonymousLetterSingleChat chat = null;
        // Any other MobileSingleChat subtype is logged and yields null, and so is a null argument,
        // since instanceof is false for null.
        if (!(mobileChat instanceof MobileAnonymousLetterChat)) {
            logger.error("mobileChat is not an instance of MobileAnonymousLetterChat" );
            return chat;
        }
        MobileAnonymousLetterChat anonymousLetterChat = (MobileAnonymousLetterChat) mobileChat;
        chat = findOrCreateChat(AnonymousLetterSingleChat.class, mobileChat.getChatId());
        chat.setStartedByLoginUser(anonymousLetterChat.isStartedByLoginUser());
        return chat;
    }
}
