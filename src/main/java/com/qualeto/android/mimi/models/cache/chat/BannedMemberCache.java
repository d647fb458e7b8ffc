/*
 * Keeps an in-memory list of banned members for each chat id and never reads or writes the
 * database. The list getter creates and stores an empty list on first use. Both removal methods
 * share one search, which notifies observers only when it actually finds a member.
 */
package com.qualeto.android.mimi.models.cache.chat;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.chat.ChatBannedMember;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BannedMemberCache extends ObservableCache
{
	private HashMap<String, List<ChatBannedMember>> membersByChat = new HashMap<String, List<ChatBannedMember>>();
	
	public BannedMemberCache(SQLiteDatabase db)
	{
	}
	
	/**
	 * Returns the cached list itself, so anything a caller adds to it changes the cache; a null id
	 * gets a fresh list that is never stored.
	 */
	public List<ChatBannedMember> getMembers(String chatId)
	{
		List<ChatBannedMember> members;
		
		if (chatId == null)
		{
			members = new ArrayList<ChatBannedMember>();
		}
		else
		{
			members = membersByChat.get(chatId);
			if (members == null)
			{
				members = new ArrayList<ChatBannedMember>();
				membersByChat.put(chatId, members);
			}
		}
		
		return members;
	}
	
	public void setMembers(String chatId, List<ChatBannedMember> members)
	{
		membersByChat.put(chatId, members);
	}
	
	public void removeMember(String chatId, String memberId)
	{
		removeByUserId(chatId, memberId);
	}
	
	public void dropMember(String chatId, String userId)
	{
		removeByUserId(chatId, userId);
	}
	
	/**
	 * Matches on the banned user's id and removes only the first match.
	 */
	private void removeByUserId(String chatId, String userId)
	{
		List<ChatBannedMember> members = getMembers(chatId);
		for (ChatBannedMember member : members)
		{
			if (StringUtils.equals(member.getBannedUser().getId(), userId))
			{
				// Breaking straight after the remove stops the for-each from advancing over the
				// list it just changed.
				members.remove(member);
				notifyObservers(ChangeType.BATCH_UPDATE, chatId);
				break;
			}
		}
	}
	
	public void markMembersRead(String chatId)
	{
		List<ChatBannedMember> members = getMembers(chatId);
		for (ChatBannedMember member : members)
		{
			// Flags change only in memory, and no observer is notified.
			member.setIsNew(false);
		}
	}
}
