/*
 * Template for single-chat mapping. toChat checks the general single-chat type, lets the subclass
 * build and fill its concrete entity through createChat, and then writes the fields that every
 * single chat shares.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

abstract class SingleChatConverter extends ChatMapper {

	@Override
	public ChatBase toChat(MobileChat mobileChat) {
		if (!(mobileChat instanceof MobileSingleChat)) {
			logger.error("mobileChat is not an instance of MobileSingleChat");
			return null;
		}
		MobileSingleChat mobileSingleChat = (MobileSingleChat) mobileChat;
		// createChat must run first because it picks the concrete entity that the common fields
		// are written onto.
		SingleChatBase chat = createChat(mobileSingleChat);
		chat.setBlockedByConverser(mobileSingleChat.isBlockedByConverser());
		chat.setBlockedByLoginUser(mobileSingleChat.isBlockedByLoginUser());
		chat.setChatId(mobileSingleChat.getChatId());
		chat.setConverserAvatar(mobileSingleChat.getConverser().getAvatar());
		chat.setConverserId(mobileSingleChat.getConverser().getId());
		// Records the moment the remaining time below was copied from the mobile chat, so each
		// stored remaining value carries the time it was valid at.
		chat.setLastCalRemainTimeInMs(System.currentTimeMillis());
		chat.setRemainTimeInMs(mobileSingleChat.getRemainTimeInMs());
		chat.setRemark(mobileSingleChat.getRemark());
		chat.setTotalTimeInMs(mobileSingleChat.getTotalTimeInMs());
		return chat;
	}

	/**
	 * 创建具体类型的单聊对象
	 */
	protected abstract SingleChatBase createChat(MobileSingleChat mobileChat);
}
