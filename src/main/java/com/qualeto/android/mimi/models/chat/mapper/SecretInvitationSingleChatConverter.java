/*
 * Creates the secret-invitation variant of a single chat for SingleChatConverter. Its only
 * type-specific value is whether the login user started the chat; the caller adds the fields that
 * all single-chat types share.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.SecretInvitationSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.mimi.model.domain.mobile.MobileSecretInvitationChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

public class SecretInvitationSingleChatConverter extends SingleChatConverter {

	@Override
	protected SingleChatBase createChat(MobileSingleChat mobileChat) {
		// Other subtypes are logged and give null.
		if (!(mobileChat instanceof MobileSecretInvitationChat)) {
			logger.error("mobileChat is not an instance of MobileSecretInvitationChat");
			return null;
		}
		MobileSecretInvitationChat mobileSecretInvitationChat = (MobileSecretInvitationChat) mobileChat;
		SecretInvitationSingleChat chat = findOrCreateChat(SecretInvitationSingleChat.class, mobileChat.getChatId());
		chat.setStartedByLoginUser(mobileSecretInvitationChat.isStartedByLoginUser());
		return chat;
	}
}
