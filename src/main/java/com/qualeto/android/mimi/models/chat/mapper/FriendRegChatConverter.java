/*
 * Turns a friend-registration mobile chat into its local single-chat entity;
 * SingleChatConverter.toChat calls createChat here and then fills the fields shared by all single
 * chats.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.FriendRegSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.mimi.model.domain.mobile.MobileFriendRegChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

public class FriendRegChatConverter extends SingleChatConverter {

	@Override
	protected SingleChatBase createChat(MobileSingleChat mobileChat) {
		// Any other mobile chat type is logged and yields null instead of failing on the cast.
		if (!(mobileChat instanceof MobileFriendRegChat)) {
			logger.error("mobileChat is not an instance of MobileFriendRegChat");
			return null;
		}
		MobileFriendRegChat mobileFriendRegChat = (MobileFriendRegChat) mobileChat;
		FriendRegSingleChat chat = findOrCreateChat(FriendRegSingleChat.class,
				mobileChat.getChatId());
		chat.setStartedByLoginUser(mobileFriendRegChat.isStartByLoginUser());
		return chat;
	}
}
