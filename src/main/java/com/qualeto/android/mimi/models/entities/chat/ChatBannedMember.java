/*
 * Holds one banned chat member: the ban id, the ban time as a long, the banned user, the last
 * reported message and a changeable "new" flag. The static parser builds these from mobile-layer
 * banned-member records. For each record it uses a message mapper factory to turn the record's
 * last report message into a ChatMessage.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.models.chat.mapper.ChatMsgMapperFactory;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.mimi.model.domain.mobile.MobileBannedChatMember;

import java.util.ArrayList;
import java.util.List;

public class ChatBannedMember {
	private String banId;
	private long banTime;
	private ScopedUser bannedUser;
	private ChatMessage lastReportMessage;

	private boolean isNew;

	public ChatBannedMember() {
		super();
	}

	public ChatBannedMember(String banId, long banTime, ScopedUser bannedUser,
			ChatMessage lastReportMessage, boolean isNew) {
		super();
		this.banId = banId;
		this.banTime = banTime;
		this.bannedUser = bannedUser;
		this.lastReportMessage = lastReportMessage;
		this.isNew = isNew;
	}

	public String getBanId() {
		return banId;
	}

	public long getBanTime() {
		return banTime;
	}

	public ScopedUser getBannedUser() {
		return bannedUser;
	}

	public ChatMessage getLastReportMessage() {
		return lastReportMessage;
	}

	public boolean isNew() {
		return isNew;
	}
	
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Returns a new list with one entry per record, in input order. A null input list throws
	 * NullPointerException from the for-each loop.
	 */
	public static List<ChatBannedMember> parseBannedChatMember(String chatId,
			List<MobileBannedChatMember> mobileMembers) {
		final List<ChatBannedMember> memberList = new ArrayList<ChatBannedMember>();
		// One factory serves the whole loop.
		final ChatMsgMapperFactory factory = new ChatMsgMapperFactory();
		for (MobileBannedChatMember item : mobileMembers) {
			// The mapper is picked from the runtime value of the record's last report message, and
			// the chat id is passed as the second argument of toChatMessage.
			ChatMessage reportMsg = factory.<Object, ChatMessage> mapperFor(
					item.getLastReportMessage()).toChatMessage(
					item.getLastReportMessage(), chatId);

			// The ban time is reduced to a long with getTime(), so a record without a ban time
			// fails here.
			ChatBannedMember bannedMember = new ChatBannedMember(
					item.getBanId(), item.getBanTime().getTime(),
					ScopedUser.parseScopedUser(item.getBannedUser()),
					reportMsg, item.isNew());
			memberList.add(bannedMember);
		}
		return memberList;
	}
}
