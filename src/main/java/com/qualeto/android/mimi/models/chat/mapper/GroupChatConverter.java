/*
 * Copies a group chat from its mobile form into the GroupChat entity found or created for its chat
 * id. Each setter overwrites the stored value, so a later mobile copy of the same chat replaces
 * earlier data instead of merging with it. Circle, gender and member status are converted through
 * their parse methods; the other fields are copied as they are.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.Gender;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

class GroupChatConverter extends ChatMapper {

	@Override
	public ChatBase toChat(MobileChat mobileChat) {
		// Only MobileGroupChat is accepted; anything else is logged and maps to null.
		if (!(mobileChat instanceof MobileGroupChat)) {
			logger.error("mobileChat is not an instance of MobileGroupChat");
			return null;
		}
		MobileGroupChat mobileGroupChat = (MobileGroupChat) mobileChat;
		GroupChat chat = findOrCreateChat(GroupChat.class, mobileChat.getChatId());
		chat.setAllBlocked(mobileGroupChat.isAllBlocked());
		chat.setCapacity(mobileGroupChat.getCapacity());
		chat.setChatId(mobileGroupChat.getChatId());
		chat.setCircle(Circle.parseCircle(mobileGroupChat.getCircle()));
		chat.setCircleLimited(mobileGroupChat.isCircleLimited());
		chat.setCreationTime(mobileGroupChat.getCreationTime());
		chat.setDescription(mobileGroupChat.getDescription());
		chat.setIcon(mobileGroupChat.getIcon());
		chat.setLimitedGender(Gender.parseGender(mobileGroupChat.getLimitedGender()));
		chat.setMemberCount(mobileGroupChat.getMemberCount());
		chat.setMemberFromCircleCount(mobileGroupChat.getMemberFromCircleCount());
		chat.setName(mobileGroupChat.getName());
		chat.setNeedPassword(mobileGroupChat.isNeedPassword());
		chat.setNewGroupChat(mobileGroupChat.isNewGroupChat());
		chat.setNotifyNewMessage(mobileGroupChat.getNotifyNewMessage());
		chat.setOwner(mobileGroupChat.isOwner());
		chat.setOwnerFromCircle(mobileGroupChat.isOwnerFromCircle());
		chat.setPassword(mobileGroupChat.getPassword());
		chat.setPasswordHint(mobileGroupChat.getPasswordHint());
		chat.setStatus(GroupMemberStatus.parseGroupMemberStatus(mobileGroupChat.getStatus()));
		chat.setTodayMsgCount(mobileGroupChat.getTodayMsgCount());
		chat.setValidationNeeded(mobileGroupChat.validationNeeded());
		chat.setValidationQuestion(mobileGroupChat.getValidationQuestion());
		// The login user is optional. When the mobile chat has no user, the stored login user id
		// and avatar are left as they were rather than cleared.
		if(mobileGroupChat.getUser() != null) {
			chat.setLoginUserId(mobileGroupChat.getUser().getId());
			chat.setLoginUserAvatar(mobileGroupChat.getUser().getAvatar());
		}
		return chat;
	}
}
