/*
 * Builds the nearby-people variant of a single chat for SingleChatConverter. It copies the knock,
 * discoverability and starter flags and converts the nearby converser with
 * NearbyUser.parseNearbyUser. The caller fills the common single-chat fields once this returns.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.NearbyUser;
import com.qualeto.android.mimi.models.entities.chat.NearbySingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

public class NearbySingleChatConverter extends SingleChatConverter {

	@Override
	protected SingleChatBase createChat(MobileSingleChat mobileChat) {
		// A wrong subtype is logged, and null is returned to toChat.
		if (!(mobileChat instanceof MobileNearbyChat)) {
			logger.error("mobileChat is not an instance of MobileNearbyChat");
			return null;
		}
		MobileNearbyChat mobileNearbyChat = (MobileNearbyChat) mobileChat;
		NearbySingleChat chat = findOrCreateChat(NearbySingleChat.class, mobileChat.getChatId());
		chat.setKnockAccepted(mobileNearbyChat.getKnockAccepted());
		chat.setNearbyConverser(NearbyUser.parseNearbyUser(mobileNearbyChat.getNearbyConverser()));
		chat.setNearbyDiscoverable(mobileNearbyChat.isNearbyDiscoverable());
		chat.setStartedByLoginUser(mobileNearbyChat.getStartedByLoginUser());
		return chat;
	}
}
