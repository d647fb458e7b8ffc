/*
 * Maps a group-application mobile chat onto a GroupApplicationChat entity. It reuses the entity
 * for the same chat id through findOrCreateChat and overwrites each field from the mobile object.
 * Status and converser go through parse helpers because the entity keeps its own types rather than
 * the mobile ones.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.GroupApplicationChat;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupApplicationChat;

public class GroupApplicationChatConverter extends ChatMapper {

	@Override
	public ChatBase toChat(MobileChat mobileChat) {
		// A mismatched type is logged and returns null, so callers must check the result.
		if (!(mobileChat instanceof MobileGroupApplicationChat)) {
			logger.error("mobileChat is not an instance of MobileGroupApplicationChat");
			return null;
		}
		MobileGroupApplicationChat mobileGroupApplicationChat = (MobileGroupApplicationChat) mobileChat;
		GroupApplicationChat chat = findOrCreateChat(GroupApplicationChat.class, mobileChat.getChatId());
		chat.setApplicationStatus(AppConfigModule.GroupChatApplicationStatus.parseGroupChatApplicationStatus(mobileGroupApplicationChat
				.getApplicationStatus()));
		// The id is set again, although findOrCreateChat was already given the same id.
		chat.setChatId(mobileGroupApplicationChat.getChatId());
		chat.setConverser(ScopedUser.parseScopedUser(mobileGroupApplicationChat.getConverser()));
		chat.setGroupChatId(mobileGroupApplicationChat.getGroupChatId());
		chat.setGroupName(mobileGroupApplicationChat.getGroupName());
		chat.setGroupOwner(mobileGroupApplicationChat.isGroupOwner());
		chat.setGroupValidationQuestion(mobileGroupApplicationChat.getGroupValidationQuestion());
		return chat;
	}
}
