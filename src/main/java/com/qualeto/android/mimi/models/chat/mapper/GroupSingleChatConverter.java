/*
 * Maps a single chat started inside a group onto a GroupSingleChat, recording the block flag and
 * the id of the group it came from. SingleChatConverter.toChat adds the shared single-chat fields
 * afterwards.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.GroupSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

public class GroupSingleChatConverter extends SingleChatConverter {

	@Override
	protected SingleChatBase createChat(MobileSingleChat mobileChat) {
		if (!(mobileChat instanceof MobileGroupSingleChat)) {
			logger.error("mobileChat is not an instance of MobileGroupSingleChat");
			return null;
		}
		MobileGroupSingleChat mobileGroupSingleChat = (MobileGroupSingleChat) mobileChat;
		GroupSingleChat chat = findOrCreateChat(GroupSingleChat.class, mobileChat.getChatId());
		chat.setAllBlocked(mobileGroupSingleChat.isAllBlocked());
		// Only the group's chat id is kept, not the group object itself.
		chat.setGroupChatId(mobileGroupSingleChat.getGroupChat().getChatId());
		return chat;
	}
}
