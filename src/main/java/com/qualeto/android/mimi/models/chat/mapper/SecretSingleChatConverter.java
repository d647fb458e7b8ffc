/*
 * Maps a secret chat onto a SecretSingleChat, copying the block flag and the secret's id, text,
 * image URL and ownership flag onto the entity stored for that chat id. SingleChatConverter.toChat
 * then adds the fields common to all single chats.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

public class SecretSingleChatConverter extends SingleChatConverter {

	@Override
	protected SingleChatBase createChat(MobileSingleChat mobileChat) {
		// Non-secret chats are logged and mapped to null.
		if (!(mobileChat instanceof MobileSecretChat)) {
			logger.error("mobileChat is not an instance of MobileSecretChat");
			return null;
		}
		MobileSecretChat mobileSecretChat = (MobileSecretChat) mobileChat;
		SecretSingleChat chat = findOrCreateChat(SecretSingleChat.class, mobileChat.getChatId());
		chat.setAllBlocked(mobileSecretChat.isAllBlocked());
		chat.setSecretContent(mobileSecretChat.getSecretContent());
		chat.setSecretId(mobileSecretChat.getSecretId());
		chat.setSecretImageUrl(mobileSecretChat.getSecretImageUrl());
		chat.setSecretOwner(mobileSecretChat.isSecretOwner());
		return chat;
	}
}
