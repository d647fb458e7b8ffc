/*
 * A single, lazily created store of chat messages that keeps an in-memory list per chat id in
 * front of ChatMessageDao. It also tracks min and max message ids per chat and a persisted map of
 * voice messages marked as read. The first access to a chat loads up to 100 normal messages from
 * the database and appends that chat's failed sends. Every later call returns and mutates that
 * same cached list, so changes made through any method are seen by all callers. Most mutating
 * methods change the cached list and write the same change through the DAO. moveToLastPos,
 * retainLastChatMessagesInMem and addHistoryMessages with syncToDb false touch memory only.
 */
package com.qualeto.android.controller.activity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSys;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgTransientImg;
import com.qualeto.android.model.dao.ChatMessageDao;
import com.qualeto.android.model.datacenter.BaseDataCenter;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

public class ChatMessageCenter extends BaseDataCenter {
	private static final Logger logger = LoggerFactory.getLogger(ChatMessageCenter.class);

	/**
	 * Created on the first getInstance. clear only drops this reference, so the next call builds a
	 * fresh instance with empty caches.
	 */
	private static ChatMessageCenter instance = null;
	/**
	 * The list stored here is the object getChatMessagesByChatId hands out, and it is edited in
	 * place. Replacing it would detach lists callers already hold.
	 */
	private HashMap<String, List<ChatMessage>> messageCache = new HashMap<String, List<ChatMessage>>();
	/**
	 * Ids of the first and last message of the cached window per chat, set on first load, on
	 * reload and when history is prepended.
	 */
	private HashMap<String, String> minIds = new HashMap<String, String>();
	private HashMap<String, String> maxIds = new HashMap<String, String>();
	private ChatMessageDao chatMessageDao = new ChatMessageDao();
	/**
	 * Maps message id to the millisecond time it was marked read. It is loaded from private
	 * storage on first use.
	 */
	private HashMap<String, Long> hasReadVoices;

	private ChatMessageCenter() {
		// fileHelper comes from the RoboGuice injector of the application context, since this
		// class is built with new, not injected.
		this.fileHelper = RoboGuice.getInjector(MainApplication.getContext()).getInstance(FileHelper.class);
	}

	public static ChatMessageCenter getInstance() {
		if (instance == null) {
			instance = new ChatMessageCenter();
		}
		return instance;
	}

	public void clear() {
		instance = null;
	}

	public boolean isVoiceRead(String msgId) {
		return getHasReadVoices().containsKey(msgId);
	}

	public void setVoiceRead(String msgId, long time) {
		getHasReadVoices().put(msgId, time);

		// The background writer gets a snapshot, so later puts on the live map do not change what
		// is being serialised.
		final HashMap<String, Long> tmpHasPlayedVoices = new HashMap<String, Long>(getHasReadVoices());
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					fileHelper.writePrivate("hasReadVoices", tmpHasPlayedVoices);
				} catch (IOException e) {
					logger.error(e.toString(), e);
				}
			}
		});
	}

	// 取48小时内播放过的语音列表
	private HashMap<String, Long> getHasReadVoices() {
		// Loaded once. Entries older than 48 hours (172,800,000 ms) are removed: one marked 49
		// hours ago is dropped, while one marked 47 hours ago stays. A JacksonException starts an
		// empty map.
		if (hasReadVoices == null) {
			try {
				hasReadVoices = fileHelper.readPrivate("hasReadVoices",
						new TypeReference<HashMap<String, Long>>() {
						});
				long nowTime = System.currentTimeMillis();
				Iterator<Map.Entry<String, Long>> iter = hasReadVoices.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Long> entry = iter.next();
					Long time = entry.getValue();
					if (nowTime - time > 1000 * 60 * 60 * 48) {
						iter.remove();
					}
				}
			} catch (JacksonMapper.JacksonException e) {
				hasReadVoices = new HashMap<String, Long>();
			}
		}

		return hasReadVoices;
	}

	public String getMinIdByChatId(String chatId) {
		// Called for its side effect: loading a chat's cache for the first time sets its min and
		// max ids.
		getChatMessagesByChatId(chatId);
		return chatId == null ? null : minIds.get(chatId);
	}

	public void setMinIdByChatId(String chatId, String minId) {
		if (chatId != null) {
			minIds.put(chatId, minId);
		}
	}

	public String getMaxIdByChatId(String chatId) {
		getChatMessagesByChatId(chatId);
		return chatId == null ? null : maxIds.get(chatId);
	}

	public void setMaxIdByChatId(String chatId, String maxId) {
		if (chatId != null) {
			maxIds.put(chatId, maxId);
		}
	}

	// 加入数据库中已经存在的消息
	// 还有发送失败的消息。。。
	public List<ChatMessage> getChatMessagesByChatId(String chatId) {
		// A null chat id gets a throwaway empty list that is never cached.
		List<ChatMessage> chatMessages = chatId == null ? new ArrayList<ChatMessage>() : messageCache.get(chatId);
		if (chatMessages == null) {
			// On first load, the first and last of these entries give the min and max ids.
			chatMessages = chatMessageDao.queryMessageByChatId(chatId, 100, 0L, ChatMessage.STATUS_NORMAL);
			messageCache.put(chatId, chatMessages);
			if (!Utils.isEmpty(chatMessages)) {
				setMinIdByChatId(chatId, chatMessages.get(0).getMsgId());
				setMaxIdByChatId(chatId, chatMessages.get(chatMessages.size() - 1).getMsgId());
			}
			// Failed sends are appended after the ids are set, so they never count toward min or
			// max.
			chatMessages.addAll(getSendFailedChatMessagesByChatId(chatId));
		}

		return chatMessages;
	}

	public List<ChatMessage> getSendFailedChatMessagesByChatId(String chatId) {
		return chatId == null ? new ArrayList<ChatMessage>() : chatMessageDao.queryMessageByChatId(chatId,
				100, Integer.MAX_VALUE, ChatMessage.STATUS_FAILED);
	}

	public List<ChatMessage> getHistoryMessagesByChatId(String chatId) {
		List<ChatMessage> chatMessages = getChatMessagesByChatId(chatId);
		// Queries up to 100 normal messages using the first cached message's time as the boundary.
		// The result is not cached here; addHistoryMessages does that. An empty cache yields an
		// empty list.
		return !Utils.isEmpty(chatMessages) ? chatMessageDao.queryMessageByChatId(chatId,
				100, chatMessages.get(0).getTime(), ChatMessage.STATUS_NORMAL) : new ArrayList<ChatMessage>();
	}

	public ChatMessage getLastChatMessageByChatId(String chatId) {
		List<ChatMessage> chatMessages = getChatMessagesByChatId(chatId);
		return !Utils.isEmpty(chatMessages) ? chatMessages.get(chatMessages.size() - 1) : null;
	}

	public void addChatMessage(ChatMessage chatMessage) {
		String chatId = chatMessage.getChatId();
		if (chatId != null) {
			List<ChatMessage> chatMessages = getChatMessagesByChatId(chatId);
			// Relies on ChatMessage.equals, so a message already cached is neither added nor saved
			// again.
			if (!chatMessages.contains(chatMessage)) {
				chatMessages.add(chatMessage);
				chatMessageDao.saveChatMessage(chatId, chatMessage);
			}
		}
	}

	/**
	 * Reorders in memory only, so the message ends up last. A message not in the list is simply
	 * appended.
	 */
	public void moveToLastPos(String chatId, ChatMessage chatMessage) {
		if (chatId != null) {
			List<ChatMessage> chatMessages = getChatMessagesByChatId(chatId);
			chatMessages.remove(chatMessage);
			chatMessages.add(chatMessage);
		}
	}

	public void updateChatMessage(ChatMessage chatMessage) {
		chatMessageDao.updateChatMessage(chatMessage);
	}

	public void setTransientImageMessageRead(String chatId, String msgId) {
		List<ChatMessage> chatMessages = getChatMessagesByChatId(chatId);
		for (int i = 0, len = chatMessages.size(); i < len; i++) {
			ChatMessage msg = chatMessages.get(i);
			// Only the first transient image with this id is marked read and saved. The cast
			// relies on isTransientImage.
			if (msg.isTransientImage() && StringUtils.equals(msg.getMsgId(), msgId)) {
				((ChatMsgTransientImg) msg.getChatMsgItem()).setRead(true);
				chatMessageDao.updateChatMessage(msg);
				break;
			}
		}
	}

	public void removeSendFailedMessage(ChatMessage chatMessage) {
		if (chatMessage.getChatId() != null) {
			List<ChatMessage> chatMessages = getChatMessagesByChatId(chatMessage.getChatId());
			// The database row is deleted only if the message was actually in the cached list.
			if (chatMessages.remove(chatMessage)) {
				chatMessageDao.deleteMessage(chatMessage);
			}
		}
	}

	// 只保留最后count条消息
	public void retainLastChatMessagesInMem(String chatId, int count) {
		// Blank ids are ignored. With 150 cached and count 100, entries 51 to 150 are kept. The
		// copy is needed because subList is a view over the list about to be cleared.
		if (!StringUtils.isBlank(chatId)) {
			List<ChatMessage> chatMessages = getChatMessagesByChatId(chatId);
			if (chatMessages.size() > count) {
				List<ChatMessage> tmpList = new ArrayList<ChatMessage>(chatMessages.subList(chatMessages.size()
						- count, chatMessages.size()));
				chatMessages.clear();
				chatMessages.addAll(tmpList);
			}
		}
	}

	public void addReloadMessages(String chatId, List<ChatMessage> messages) {
		if (chatId != null) {
			// Forces the first load now, so that load's own min and max do not later overwrite the
			// values set below.
			getChatMessagesByChatId(chatId);
			if (!Utils.isEmpty(messages)) {
				setMinIdByChatId(chatId, messages.get(0).getMsgId());
				setMaxIdByChatId(chatId, messages.get(messages.size() - 1).getMsgId());
			} else {
				setMinIdByChatId(chatId, null);
				setMaxIdByChatId(chatId, null);
			}

			List<ChatMessage> pendingChatMessages = new ArrayList<ChatMessage>();

			List<ChatMessage> chatMessages = getChatMessagesByChatId(chatId);
			// Any message whose status is not normal, such as a failed send, is kept and placed
			// after the reloaded ones.
			for (ChatMessage chatMessage : chatMessages) {
				// 保留掉所有非完成的消息...
				if (chatMessage.getStatus() != ChatMessage.STATUS_NORMAL) {
					pendingChatMessages.add(chatMessage);
				}
			}

			chatMessages.clear();
			chatMessages.addAll(messages);
			chatMessages.addAll(pendingChatMessages);

			// The chat is rewritten wholesale in the database: all rows are deleted, then the
			// merged list is saved.
			chatMessageDao.deleteMessagesByChatId(chatId);
			chatMessageDao.saveChatMessages(chatId, chatMessages);
		}
	}

	public void addHistoryMessages(String chatId, List<ChatMessage> messages, boolean syncToDb) {
		// If the newest message of the page is already cached, the whole page is ignored.
		// Otherwise it is prepended and the min id moves to the page's first message.
		if (!Utils.isEmpty(messages)) {
			List<ChatMessage> chatMessages = getChatMessagesByChatId(chatId);
			ChatMessage lastMessage = messages.get(messages.size() - 1);
			for (ChatMessage chatMessage : chatMessages) {
				if (StringUtils.equals(lastMessage.getMsgId(), chatMessage.getMsgId())) {
					return;
				}
			}

			setMinIdByChatId(chatId, messages.get(0).getMsgId());
			chatMessages.addAll(0, messages);
			if (syncToDb) {
				// Rows older than the page's first message are deleted before the page itself is
				// saved.
				chatMessageDao.deleteChatMessagesByChatIdBeforeTime(chatId, messages.get(0).getTime());
				chatMessageDao.saveChatMessages(chatId, messages);
			}
		}
	}

	public void addChatMessages(String chatId, List<ChatMessage> messages, boolean reset) {
		if (reset) {
			addReloadMessages(chatId, messages);
		} else {
			addChatMessages(chatId, messages);
		}
	}

	/**
	 * Merges newer messages and removes duplicates from the caller's list. Each incoming message
	 * is checked against the entries cached before this call. A cached system message with no id
	 * whose content equals the incoming system message's content is updated in place and saved,
	 * and the incoming copy is dropped. Other matches by msgId are dropped as duplicates. For
	 * example, with cache [system "x" without id, A] and incoming [system "x" with id, A, B], the
	 * placeholder is updated, A is dropped, and B is appended; the placeholder and B are saved.
	 */
	public void addChatMessages(String chatId, List<ChatMessage> messages) {
		if (!Utils.isEmpty(messages)) {
			List<ChatMessage> chatMessages = getChatMessagesByChatId(chatId);

			Iterator<ChatMessage> iterator = messages.iterator();

			int len = chatMessages.size();
			List<ChatMessage> needSave = new ArrayList<ChatMessage>();
			while (iterator.hasNext()) {
				ChatMessage chatMessage = iterator.next();
				for (int i = 0; i < len; i++) {
					ChatMessage tmpChatMessage = chatMessages.get(i);
					if (tmpChatMessage.isSystem() && StringUtils.isEmpty(tmpChatMessage.getMsgId())) {
						if (chatMessage.getType() == ChatMessage.Type.SYSTEM) {
							ChatMsgSys tmpSysChatMsg = (ChatMsgSys) chatMessage.getChatMsgItem();
							ChatMsgSys sysChatMsg = (ChatMsgSys) tmpChatMessage.getChatMsgItem();
							if (StringUtils.equals(tmpSysChatMsg.getContent(), sysChatMsg.getContent())) {
								tmpChatMessage.update(chatMessage);
								needSave.add(tmpChatMessage);
								iterator.remove();
								break;
							}
						}
					} else if (StringUtils.equals(tmpChatMessage.getMsgId(), chatMessage.getMsgId())) {
						iterator.remove();
						break;
					}
				}
			}

			chatMessages.addAll(messages);
			needSave.addAll(messages);

			chatMessageDao.saveChatMessages(chatId, needSave);
		}
	}

	/**
	 * Empties the cached list, the chat's database rows and both ids, keeping the same list
	 * object.
	 */
	public void deleteChatMessagesByChatId(String chatId) {
		List<ChatMessage> chatMessages = getChatMessagesByChatId(chatId);
		chatMessages.clear();
		chatMessageDao.deleteMessagesByChatId(chatId);
		setMinIdByChatId(chatId, null);
		setMaxIdByChatId(chatId, null);
	}

	public void deleteChatMessagesByChatIdBeforeTime(String chatId, long time) {
		List<ChatMessage> chatMessages = getChatMessagesByChatId(chatId);
		Iterator<ChatMessage> iterator = chatMessages.iterator();
		while (iterator.hasNext()) {
			ChatMessage chatMessage = iterator.next();
			// Only normal messages older than the given time leave memory; pending and failed ones
			// remain in the list.
			if (chatMessage.getStatus() == ChatMessage.STATUS_NORMAL && chatMessage.getTime() < time) {
				iterator.remove();
			}
		}

		chatMessageDao.deleteChatMessagesByChatIdBeforeTime(chatId, time);
	}
}
