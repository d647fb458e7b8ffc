/*
 * Turns a mobile friend-impression chat into a FriendImpressionSingleChat entity. It overrides
 * createChat, takes the cached chat with the same id or a new one from findOrCreateChat, and
 * copies whether the login user started the chat.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.FriendImpressionSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.mimi.model.domain.mobile.MobileFriendImpressionChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

public class FriendImpressionChatMapper extends SingleChatConverter {
    @Override
    protected SingleChatBase createChat(MobileSingleChat mobileChat) {
        FriendImpressionSingleChat chat = null;
        // Any other MobileSingleChat subtype is logged and yields null, and so does null itself,
        // since instanceof is false for it.
        if (!(mobileChat instanceof MobileFriendImpressionChat)) {
            logger.error("mobileChat is not an instance of MobileFriendImpressionChat" );
            return chat;
        }
        MobileFriendImpressionChat friendImpressionChat = (MobileFriendImpressionChat) mobileChat;
        chat = findOrCreateChat(FriendImpressionSingleChat.class, mobileChat.getChatId());
        chat.setStartedByLoginUser(friendImpressionChat.isStartedByLoginUser());
        return chat;
    }
}
