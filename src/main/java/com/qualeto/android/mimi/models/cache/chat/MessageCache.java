/*
 * Holds the recent messages of each chat in memory, loaded lazily from the message DAO, and keeps
 * each chat's first and last message ids beside them. Methods that read or set these boundary ids
 * call getMessages first, so the lazy load has already run and cannot overwrite them later. Most
 * writes change the cached list in place, mirror the change through the DAO and then notify
 * observers for the chat. Separately, it tracks which voice messages were played, pruned to two
 * days and written to the file cache on a background thread.
 */
package com.qualeto.android.mimi.models.cache.chat;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.dao.chat.ChatMessageDao;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupMember;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSys;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSysRetracted;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgTransientImg;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ThreadUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageCache extends ObservableCache
{
	private static final Logger logger = LoggerFactory.getLogger(MessageCache.class);
	private static final String HAS_READ_VOICES_KEY = "hasReadVoices";
	
	private HashMap<String, List<ChatMessage>> messagesByChat = new HashMap<String, List<ChatMessage>>();
	
	/**
	 * Boundary message ids per chat, set by the first DAO load and moved by prepend, merge,
	 * replace and clear; a missing key reads as null.
	 */
	private HashMap<String, String> firstMsgIds = new HashMap<String, String>();
	private HashMap<String, String> lastMsgIds = new HashMap<String, String>();
	/**
	 * Null until loadReadVoices first runs; maps a voice message id to its received time in
	 * milliseconds.
	 */
	private HashMap<String, Long> readVoiceTimes;
	
	private ChatMessageDao messageDao;
	private FileCache store;

	public MessageCache(SQLiteDatabase db)
	{
		messageDao = new ChatMessageDao(db);
		store = AppModels.getInstance().getFileCache();
	}

	/**
	 * Checks only the pruned in-memory map, loading it from the file cache on first use.
	 */
	public boolean hasReadVoice(String msgId)
	{
		return loadReadVoices().containsKey(msgId);
	}
	
	public void markVoiceRead(String msgId, long receivedTime)
	{
		loadReadVoices().put(msgId, receivedTime);
		
		// The background write gets its own copy, so marks made later on this thread cannot change
		// the map while it is being written.
		final HashMap<String, Long> snapshot = new HashMap<String, Long>(loadReadVoices());
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					store.writeObject(HAS_READ_VOICES_KEY, snapshot);
				}
				catch (Exception ex)
				{
					// A failed write is only logged; the mark still holds in memory.
					logger.error(ex.toString(), ex);
				}
			}
		});
	}
	
	/**
	 * Reads the map once, then drops entries received more than 48 hours ago (172,800,000 ms); any
	 * exception while reading or pruning, a null result included, leaves an empty map instead.
	 */
	private HashMap<String, Long> loadReadVoices()
	{
		if (readVoiceTimes == null)
		{
			try
			{
				readVoiceTimes = store.read(
						HAS_READ_VOICES_KEY, new TypeReference<HashMap<String, Long>>() {});
				
				// Drop entries older than two days
				long now = System.currentTimeMillis();
				for (Iterator<Map.Entry<String, Long>> it = readVoiceTimes.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry<String, Long> entry = it.next();
					// The constant fits in int range, so the multiplication does not overflow
					// before the long subtraction.
					if (now - entry.getValue() > 48 * 60 * 60 * 1000)
					{
						it.remove();
					}
				}
			}
			catch (Exception ex)
			{
				readVoiceTimes = new HashMap<String, Long>();
			}
		}
		
		return readVoiceTimes;
	}
	
	public String getFirstMsgId(String chatId)
	{
		// Forces the lazy load so the boundary ids exist before they are read; a null chat id
		// returns null.
		getMessages(chatId);
		
		return chatId == null ? null : firstMsgIds.get(chatId);
	}
	
	public String getLastMsgId(String chatId)
	{
		getMessages(chatId);
		
		return chatId == null ? null : lastMsgIds.get(chatId);
	}
	
	private void setFirstMsgId(String chatId, String msgId)
	{
		if (chatId != null)
		{
			firstMsgIds.put(chatId, msgId);
		}
	}
	
	private void setLastMsgId(String chatId, String msgId)
	{
		if (chatId != null)
		{
			lastMsgIds.put(chatId, msgId);
		}
	}
	
	/**
	 * Returns the first id that passes the StringUtils.isEmpty test, or null when none does or the list is
	 * empty.
	 */
	private String findFirstMsgId(List<ChatMessage> messages)
	{
		for (int i = 0; i < messages.size(); ++i)
		{
			ChatMessage message = messages.get(i);
			if (!StringUtils.isEmpty(message.getMsgId()))
			{
				return message.getMsgId();
			}
		}
		
		return null;
	}
	
	/**
	 * Scans from the end and skips messages with an empty id: for ids [a, b, empty] it returns b,
	 * and it returns null when every id is empty.
	 */
	private String findLastMsgId(List<ChatMessage> messages)
	{
		for (int i = messages.size(); i > 0; --i)
		{
			ChatMessage message = messages.get(i - 1);
			if (!StringUtils.isEmpty(message.getMsgId()))
			{
				return message.getMsgId();
			}
		}
		
		return null;
	}
	
	/**
	 * The returned list is the cached one, so changes made by callers or by other methods here are
	 * seen by every later reader; a null chat id gets a fresh throwaway list.
	 */
	public List<ChatMessage> getMessages(String chatId)
	{
		List<ChatMessage> messages;
		
		if (chatId == null)
		{
			messages = new ArrayList<ChatMessage>();
		}
		else
		{
			messages = messagesByChat.get(chatId);
			if (messages == null)
			{
				messages = messageDao.loadRecentMessages(chatId, 100, 0L, ChatMessage.STATUS_NORMAL);
				// The list is cached under the chat id even when empty, so later calls never query
				// the DAO again for this chat.
				messagesByChat.put(chatId, messages);
				
				if (!AppUtils.isCollectionEmpty(messages))
				{
					// The boundary ids come from the first DAO slice only, before
					// fetchFailedMessages appends more.
					setFirstMsgId(chatId, messages.get(0).getMsgId());
					setLastMsgId(chatId, messages.get(messages.size() - 1).getMsgId());
				}
				// Failed messages are appended after the normal ones, so they sit at the end of
				// the list.
				messages.addAll(fetchFailedMessages(chatId));
			}
		}
		
		return messages;
	}
	
	private List<ChatMessage> fetchFailedMessages(String chatId)
	{
		return chatId == null ?
				new ArrayList<ChatMessage>() :
				messageDao.loadRecentMessages(chatId, 100, Integer.MAX_VALUE, ChatMessage.STATUS_FAILED);
	}
	
	public List<ChatMessage> getMessagesBefore(String chatId)
	{
		List<ChatMessage> messages = getMessages(chatId);
		// Passes the time of the first cached message to the DAO; the result is a new list and is
		// not merged into the cache.
		return AppUtils.isCollectionEmpty(messages) ?
				new ArrayList<ChatMessage>() :
				messageDao.loadRecentMessages(chatId, 100, messages.get(0).getTime(), ChatMessage.STATUS_NORMAL);
	}
	
	public ChatMessage getLastMessage(String chatId)
	{
		List<ChatMessage> messages = getMessages(chatId);
		// Because failed messages are appended after the load, the last element can be a failed
		// message rather than the newest normal one.
		return AppUtils.isCollectionEmpty(messages) ? null : messages.get(messages.size() - 1);
	}
	
	public void addMessage(ChatMessage message)
	{
		String chatId = message.getChatId();
		if (chatId != null)
		{
			List<ChatMessage> messages = getMessages(chatId);
			// contains relies on ChatMessage equality, so a message already cached is neither
			// saved nor announced again.
			if (!messages.contains(message))
			{
				messages.add(message);
				messageDao.saveForChat(chatId, message);
				notifyObservers(ChangeType.UPDATE, chatId);
			}
		}
	}
	
	public void replaceMessage(String chatId, ChatMessage message)
	{
		if (chatId != null)
		{
			List<ChatMessage> messages = getMessages(chatId);
			// Removing and then adding moves the message to the end of the list; only memory
			// changes here, and no DAO call is made.
			messages.remove(message);
			messages.add(message);
			notifyObservers(ChangeType.UPDATE, chatId);
		}
	}
	
	public void updateMessage(ChatMessage message)
	{
		// Persists the object as given without touching the cached list, so the cached copy
		// reflects the change only if it is the same instance.
		messageDao.save(message);
		notifyObservers(ChangeType.UPDATE, message.getChatId());
	}
	
	public void saveMessages(List<ChatMessage> messages)
	{
		messageDao.saveAll(messages);
		if (!AppUtils.isCollectionEmpty(messages))
		{
			// Only the first message's chat is notified, so the list should hold messages of one
			// chat.
			notifyObservers(ChangeType.UPDATE, messages.get(0).getChatId());
		}
	}
	
	public void retractMessages(String chatId, Set<String> msgIds)
	{
		if (!AppUtils.isCollectionEmpty(msgIds))
		{
			boolean hasChanges = false;
			List<ChatMessage> messages = getMessages(chatId);
			
			for (String msgId : msgIds)
			{
				// size is read once; the remove and add below keep the length unchanged, so the
				// bound stays valid.
				for (int i = 0, size = messages.size(); i < size; ++i)
				{
					ChatMessage queried = messages.get(i);
					// An id already turned into a retraction placeholder is skipped, so repeating
					// a call changes nothing.
					if (StringUtils.equals(msgId, queried.getMsgId()) && !queried.isSysRetracted())
					{
						ChatMsgSysRetracted sysRetracted = new ChatMsgSysRetracted(
								queried.getUser().getId(),
								queried.getUser().getAvatar(),
								queried.isFromLoginUser());
						
						ChatMessage sysRetractedMsg = new ChatMessage();
						sysRetractedMsg.setChatId(chatId);
						sysRetractedMsg.setMsgId(queried.getMsgId());
						sysRetractedMsg.setTime(queried.getTime());
						sysRetractedMsg.setChatMsgItem(sysRetracted);
						
						// Replacing at the same index keeps the placeholder where the original
						// message sat, so the order is preserved.
						messages.remove(i);
						messages.add(i, sysRetractedMsg);
						
						// The original row is deleted and the placeholder saved in its place, so a
						// later load from the DAO shows the retraction.
						messageDao.deleteByUniSeq(queried);
						messageDao.save(sysRetractedMsg);
						
						hasChanges = true;
						// Only the first matching message per id is replaced.
						break;
					}
				}
			}
			
			if (hasChanges)
			{
				// One batch notification covers all retractions, and none is sent when no id
				// matched.
				notifyObservers(ChangeType.BATCH_UPDATE, chatId);
			}
		}
	}
	
	public void markTransientImageRead(String chatId, String msgId)
	{
		List<ChatMessage> messages = getMessages(chatId);
		for (int i = 0, size = messages.size(); i < size; ++i)
		{
			ChatMessage message = messages.get(i);
			// The type check comes first, so the cast below only runs on transient-image items.
			if (message.isTransientImage() && StringUtils.equals(message.getMsgId(), msgId))
			{
				((ChatMsgTransientImg) message.getChatMsgItem()).setRead(true);
				messageDao.save(message);
				notifyObservers(ChangeType.UPDATE, chatId);
				break;
			}
		}
	}
	
	public void removeMessage(ChatMessage message)
	{
		if (message.getChatId() != null)
		{
			List<ChatMessage> messages = getMessages(message.getChatId());
			// The DAO delete and the notification happen only when the message was in the cached
			// list.
			if (messages.remove(message))
			{
				messageDao.deleteByUniSeq(message);
				notifyObservers(ChangeType.DELETE, message.getChatId());
			}
		}
	}

	public void trimMessages(String chatId, int limit)
	{
		if (StringUtils.isNotBlank(chatId))
		{
			List<ChatMessage> messages = getMessages(chatId);
			// Keeps the newest limit messages at the end of the list: with 150 cached and a limit
			// of 100, subList(50, 150) survives. limit must not be negative, or subList gets a
			// start past its end and throws.
			if (messages.size() > limit)
			{
				// The slice is copied because subList is a view of the list that the next line
				// clears.
				List<ChatMessage> subList = new ArrayList<ChatMessage>(
						messages.subList(messages.size() - limit, messages.size()));
				messages.clear();
				messages.addAll(subList);
				
				// Only memory is trimmed; the DAO and the boundary ids stay as they were.
				notifyObservers(ChangeType.UPDATE, chatId);
			}
		}
	}
	
	public GroupMemberStatus getGroupMemberStatus(String chatId, String memberId)
	{
		List<ChatMessage> messages = getMessages(chatId);
		// Scans oldest first and returns the first member message for that id, or null when none
		// is cached.
		for (ChatMessage message : messages)
		{
			if (message.isGroupMember())
			{
				ChatMsgGroupMember chatMsgGroupMember = (ChatMsgGroupMember) message.getChatMsgItem();
				if (StringUtils.equals(memberId, chatMsgGroupMember.getMemberId()))
				{
					return chatMsgGroupMember.getStatus();
				}
			}
		}
		
		return null;
	}
	
	private void replaceAllMessages(String chatId, List<ChatMessage> messages)
	{
		if (chatId != null)
		{
			// Runs the lazy load now, so it cannot later overwrite the boundary ids set below.
			getMessages(chatId);
			if (!AppUtils.isCollectionEmpty(messages))
			{
				setFirstMsgId(chatId, findFirstMsgId(messages));
				setLastMsgId(chatId, findLastMsgId(messages));
			}
			else
			{
				setFirstMsgId(chatId, null);
				setLastMsgId(chatId, null);
			}
			
			// Messages with a non-zero status are kept after the replacement
			List<ChatMessage> unsentMsgs = new ArrayList<ChatMessage>();
			List<ChatMessage> originalMsgs = getMessages(chatId);
			for (ChatMessage entry : originalMsgs)
			{
				if (entry.getStatus() != ChatMessage.STATUS_NORMAL)
				{
					unsentMsgs.add(entry);
				}
			}
			
			// New messages go first and the kept unsent ones after them, the same order
			// getMessages builds.
			originalMsgs.clear();
			originalMsgs.addAll(messages);
			originalMsgs.addAll(unsentMsgs);
			
			// The stored rows are rewritten from the merged list, so the kept unsent messages are
			// saved again along with the new ones.
			messageDao.deleteSentByChatId(chatId);
			messageDao.saveAllForChat(chatId, originalMsgs);
			
			notifyObservers(ChangeType.UPDATE, chatId);
		}
	}
	
	public void prependMessages(String chatId, List<ChatMessage> messages, boolean useDb)
	{
		if (!AppUtils.isCollectionEmpty(messages))
		{
			List<ChatMessage> originalMsgs = getMessages(chatId);
			
			// Skip the batch if its last message is already cached
			ChatMessage lastMessage = messages.get(messages.size() - 1);
			for (ChatMessage entry : originalMsgs)
			{
				// Only the batch's last id is checked, so a batch that overlaps the cache
				// elsewhere is still prepended whole.
				if (StringUtils.equals(lastMessage.getMsgId(), entry.getMsgId()))
				{
					return;
				}
			}
				
			// Only the first id moves; the last id is left untouched.
			setFirstMsgId(chatId, findFirstMsgId(messages));
			originalMsgs.addAll(0, messages);
			
			if (useDb)
			{
				// With useDb the DAO first drops what it holds before the time of the batch's
				// first message, then stores the batch; without it only memory changes.
				messageDao.deleteBefore(chatId, messages.get(0).getTime());
				messageDao.saveAllForChat(chatId, messages);
			}
			
			notifyObservers(ChangeType.UPDATE, chatId);
		}
	}

	public void mergeMessages(String chatId, List<ChatMessage> messages, boolean replaceAll)
	{
		if (replaceAll)
		{
			replaceAllMessages(chatId, messages);
		}
		else
		{
			mergeIncomingMessages(chatId, messages);
		}
	}
	
	private void mergeIncomingMessages(String chatId, List<ChatMessage> messages)
	{
		if (!AppUtils.isCollectionEmpty(messages))
		{
			// Runs the lazy load first, so its boundary ids cannot replace the ones set next.
			getMessages(chatId);
			setLastMsgId(chatId, findLastMsgId(messages));
			
			// The first id is set only when none is known, so a merge never moves the start of the
			// chat once it is set.
			if (getFirstMsgId(chatId) == null)
			{
				setFirstMsgId(chatId, findFirstMsgId(messages));
			}
			
			// Works on a copy so that iter.remove never alters the caller's list.
			List<ChatMessage> incomingMsgs = new ArrayList<ChatMessage>(messages);
			List<ChatMessage> originalMsgs = getMessages(chatId);
			
			Iterator<ChatMessage> iter = incomingMsgs.iterator();
			// size is taken before any appends; nothing is added to originalMsgs inside the loop.
			int size = originalMsgs.size();
			List<ChatMessage> updatedMsgs = new ArrayList<ChatMessage>();
			
			while (iter.hasNext())
			{
				ChatMessage incomingMsg = iter.next();
				for (int i = 0; i < size; ++i)
				{
					ChatMessage originalMsg = originalMsgs.get(i);
					
					// Local system messages without an id are matched by content
					if (originalMsg.isSystem() && StringUtils.isEmpty(originalMsg.getMsgId()))
					{
						if (incomingMsg.getType() == ChatMessage.Type.SYSTEM)
						{
							ChatMsgSys incomingChatMsgSys = (ChatMsgSys) incomingMsg.getChatMsgItem();
							ChatMsgSys originalChatMsgSys = (ChatMsgSys) originalMsg.getChatMsgItem();
							if (StringUtils.equals(incomingChatMsgSys.getContent(), originalChatMsgSys.getContent()))
							{
								// A matched local system message takes the incoming data in place
								// and is saved again below.
								originalMsg.update(incomingMsg);
								updatedMsgs.add(originalMsg);
								iter.remove();
								break;
							}
						}
					}
					else
					{
						if (StringUtils.equals(originalMsg.getMsgId(), incomingMsg.getMsgId()))
						{
							// When the id is already cached, the incoming copy is dropped and the
							// cached one is not updated.
							iter.remove();
							break;
						}
					}
				}
			}

			// Unmatched incoming messages are appended at the end: with 3 incoming, 1 matched by
			// id and 1 by content, one is appended and two are saved.
			originalMsgs.addAll(incomingMsgs);
			updatedMsgs.addAll(incomingMsgs);
			messageDao.saveAllForChat(chatId, updatedMsgs);
			
			notifyObservers(ChangeType.UPDATE, chatId);
		}
	}
	
	public void clearMessages(String chatId)
	{
		// The emptied list stays cached, so later reads return it without a new DAO load.
		getMessages(chatId).clear();
		messageDao.deleteSentByChatId(chatId);
		
		setFirstMsgId(chatId, null);
		setLastMsgId(chatId, null);
		
		notifyObservers(ChangeType.DELETE, chatId);
	}
	
	public void deleteMessagesBefore(String chatId, long timestamp)
	{
		for (Iterator<ChatMessage> it = getMessages(chatId).iterator(); it.hasNext();)
		{
			ChatMessage message = it.next();
			// Only normal-status messages are dropped from memory, so failed ones older than the
			// timestamp stay in the list.
			if (message.getStatus() == ChatMessage.STATUS_NORMAL && message.getTime() < timestamp)
			{
				it.remove();
			}
		}
		
		messageDao.deleteBefore(chatId, timestamp);
		notifyObservers(ChangeType.DELETE, chatId);
	}
}
