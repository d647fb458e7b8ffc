/*
 * Keeps the app's in-memory list of chat previews, in which system-notification previews are
 * skipped by every chat-id lookup, plus a map from chat id to the last message id marked read.
 * Both are mirrored to private files. Mutators edit the shared list in place; setChatPreviews,
 * setRead and updateSysNotificationUnreadCount then call syncChatPreviewsToFile. That method
 * writes the previews file and each chat's chat_messages cache on a background thread, working
 * from snapshots taken on the calling thread. loadChatPreviewsFromFile reads the files in the
 * background and applies them on the main thread only where memory holds nothing yet.
 */
package com.qualeto.android.model.datacenter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatPreview;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobilePreview;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotification;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotificationPreview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

import roboguice.RoboGuice;

public class ChatDataCenter extends BaseDataCenter{
	private static final String FILENAME_CHATS = "chat_previews";

    private final static Logger logger = new Logger(ChatDataCenter.class);

    private static ChatDataCenter instance;

    private List<MobilePreview> chatPreviews;
    private Map<String, String> mapMaxAsReadMsgIds;
    /**
     * Baseline for the single-chat countdown: syncChatPreviewsToFile subtracts the time elapsed
     * since this value from each remaining time, then resets it to now.
     */
    private long initTimeInMs;
    private static final TypeReference<Map<String, String>> maxAsReadChatMsgIdsTypeRef = new TypeReference<Map<String, String>>() {};

    private String activeChatId;

    /**
     * fileHelper is an inherited field, filled from the application's RoboGuice injector because
     * this object is created with new rather than injected.
     */
    private ChatDataCenter() {
        fileHelper = RoboGuice.getInjector(MainApplication.getContext()).getInstance(FileHelper.class);
    	chatPreviews = new ArrayList<MobilePreview>();
        mapMaxAsReadMsgIds = new HashMap<String, String>();
    }
    
    /**
     * Created on first use; clear() drops the instance, so the next call builds a fresh, empty
     * one.
     */
    public static ChatDataCenter getInstance(){
    	if(instance == null){
    		instance = new ChatDataCenter();
    	}
    	return instance;
    }
    
    public void setActiveChatId(String activeChatId){
    	this.activeChatId = activeChatId;
    }
    
    public String getActiveChatId(){
    	return activeChatId;
    }

    public long getInitTimeInMs() {
        return initTimeInMs;
    }

    /**
     * Copies into the existing list rather than replacing it, so references obtained from
     * getChatPreviews keep seeing current data. Because initTimeInMs is set to currentTime just
     * before the sync, the countdown subtracts only the gap between currentTime and the sync's own
     * clock reading.
     */
    public void setChatPreviews(List<MobilePreview> chatPreviews, long currentTime) {
        this.chatPreviews.clear();
        this.chatPreviews.addAll(chatPreviews);
        this.initTimeInMs = currentTime;
        syncChatPreviewsToFile(this.chatPreviews);
    }
    
    public List<MobilePreview> getChatPreviews() {
    	if(chatPreviews == null){
    		chatPreviews = new ArrayList<MobilePreview>();
    	}
    	return chatPreviews;
    }
    
    /**
     * Returns the live map, so callers see later updates.
     */
    public Map<String, String> getMaxAsReadMsgIds() {
    	synchronized (mapMaxAsReadMsgIds) {
            return mapMaxAsReadMsgIds;
        }
    }
    
    public void removeMaxAsReadIdByChatId(String chatId){
        synchronized (mapMaxAsReadMsgIds) {
            if (mapMaxAsReadMsgIds.containsKey(chatId)) {
                mapMaxAsReadMsgIds.remove(chatId);
                syncMaxAsReadIdToFile();
            }
        }
    }

    /**
     * Runs under the map's lock so the snapshot taken in syncMaxAsReadIdToFile includes this put.
     */
    public void updateMaxAsReadIdByChatId(String chatId, String messageId) {
    	synchronized (mapMaxAsReadMsgIds) {
        	mapMaxAsReadMsgIds.put(chatId, messageId);
        	syncMaxAsReadIdToFile();
    	}
    }
    
    private void syncMaxAsReadIdToFile(){
    	// The copy is made on the calling thread, inside the callers' lock, so the background
    	// write never iterates the map while it changes.
    	final Map<String, String> dbMaxAsReadMsgIds = new HashMap<String, String>(mapMaxAsReadMsgIds);
    	ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    fileHelper.writePrivate("max_as_read_msg_ids", dbMaxAsReadMsgIds);
                } catch (IOException e) {
                    logger.e(e);
                }
            }
        });
    }
    
    public MobileChatPreview getChatPreviewByChatId(String chatId) {
    	MobileChatPreview result = null;
        // System previews are skipped; the first chat preview with this id is returned, or null
        // when none matches.
        for (MobilePreview preview: chatPreviews) {
            if (preview instanceof MobileSysNotificationPreview) {
                continue;
            }
            
            MobileChatPreview mobileChatPreview = (MobileChatPreview) preview;
            
            if (mobileChatPreview.getChat().getChatId().equals(chatId)) {
                result = mobileChatPreview;
                break;
            }
        }
        return result;
    }

    public void setRead(String targetChatId) {
        for (MobilePreview preview: chatPreviews) {
        	if (preview instanceof MobileSysNotificationPreview) {
        		continue;
        	}
        	MobileChatPreview chatPreview = (MobileChatPreview) preview;
            // Only the first matching preview with a nonzero count is reset; the previews file is
            // rewritten even when nothing matched.
            if (chatPreview.getChat().getChatId().equals(targetChatId) && chatPreview.getUnreadMsgCount() != 0) {
                chatPreview.setUnreadMsgCount(0);
                break;
            }
        }
        syncChatPreviewsToFile(new ArrayList<MobilePreview>(chatPreviews));
    }

    public void updateSysNotificationUnreadCount(int unreadMsgCount) {
        // Only the first system preview is updated, and the file is written only when one exists.
        for (MobilePreview preview: chatPreviews) {
            if (preview instanceof MobileSysNotificationPreview) {
                MobileSysNotificationPreview sysPreview = (MobileSysNotificationPreview) preview;
                sysPreview.setUnreadMsgCount(unreadMsgCount);
                syncChatPreviewsToFile(new ArrayList<MobilePreview>(chatPreviews));
                break;
            }
        }
    }

    public void updateSysNotificationPreview(MobileSysNotification notification) {
    	for (MobilePreview preview: chatPreviews) {
    		if (!(preview instanceof MobileSysNotificationPreview)) {
    			continue;
    		}

    		MobileSysNotificationPreview sysPreview = (MobileSysNotificationPreview) preview;
            MobileSysNotification preNotification = sysPreview.getLastSysNotification();
            // Net effect: the stored notification becomes the given one whenever the two differ by
            // equals, including replacing a notification with null; two nulls leave it as is. Only
            // the first system preview is touched and nothing is written to file here.
            if (preNotification != null) {
                if (!preNotification.equals(notification)) {
                    sysPreview.setLastSysNotification(notification);
                }
            } else if (notification != null) {
                if (!notification.equals(preNotification)) {
                    sysPreview.setLastSysNotification(notification);
                }
            }
    		break;
    	}
    }

    public void moveToFront(String chatId) {
        MobileChatPreview topPreview = null;
        for (MobilePreview preview : chatPreviews) {
            if (preview instanceof MobileSysNotificationPreview) {
                continue;
            }
            
            MobileChatPreview mobileChatPreview = (MobileChatPreview) preview;
            if (StringUtils.equals(mobileChatPreview.getChat().getChatId(), chatId)) {
                topPreview = mobileChatPreview;
                // Breaking right after remove keeps the for-each from advancing its iterator over
                // the changed ArrayList, which would throw ConcurrentModificationException.
                chatPreviews.remove(mobileChatPreview);
                break;
            }
        }
        if (topPreview != null) {
            // An unknown id leaves the list as is; the new order is not synced to file here.
            chatPreviews.add(0, topPreview);
        }
    }

    public void removeChatPreview(String chatId) {
        for (MobilePreview preview : chatPreviews) {
            if (preview instanceof MobileSysNotificationPreview) {
                continue;
            }

            MobileChatPreview mobileChatPreview = (MobileChatPreview) preview;
            if (StringUtils.equals(mobileChatPreview.getChat().getChatId(), chatId)) {
                chatPreviews.remove(mobileChatPreview);
                // Also drops the chat's read marker and rewrites that file.
                removeMaxAsReadIdByChatId(chatId);
                break;
            }
        }
    }

    public void removeSysPreview() {
        for (MobilePreview preview: chatPreviews) {
            if (preview instanceof MobileSysNotificationPreview) {
                chatPreviews.remove(preview);
                break;
            }
        }
    }

    public boolean addChatPreview(MobileChat chat,
            MobileChatMessage lastMessage,
            List<MobileChatMessage> latestMessages, long unReadMsgCount, boolean isAllData) {
        // An existing chat gets only its chat object and last message replaced and keeps its
        // position, unread count, latest messages and isAllData flag. Those arguments apply only
        // to a new preview, which goes to the front, and the return value is true only in that
        // case.
        boolean isNewChat = true;
        for (MobilePreview preview: chatPreviews) {
            if (preview instanceof MobileSysNotificationPreview) {
                continue;
            }
            MobileChatPreview mobileChatPreview = (MobileChatPreview) preview;
            if (mobileChatPreview.getChat().getChatId().equals(chat.getChatId())) {
                isNewChat = false;
                mobileChatPreview.setChat(chat);
                mobileChatPreview.setLastMessage(lastMessage);
                break;
            }
        }
        if (isNewChat) {
            MobileChatPreview newChatPreview = new MobileChatPreview(chat, lastMessage, unReadMsgCount, latestMessages, isAllData);
            chatPreviews.add(0, newChatPreview);
        }
        return isNewChat;
    }
    
    public int getUnreadChatCount() {
        int count = 0;
        for (MobilePreview preview: chatPreviews) {
            // System previews always add their count; a chat preview adds it only when
            // shouldShowUnreadCount allows. Example: a single chat with 3 unread, a group chat
            // with notifications off and 5 unread, and a system preview with 2 give 5.
            if (!(preview instanceof MobileSysNotificationPreview)) {
                MobileChatPreview mobileChatPreview = (MobileChatPreview) preview;
                if (!shouldShowUnreadCount(mobileChatPreview.getChat())) {
                    continue;
                }
            }

            count += preview.getUnreadMsgCount();
        }
        return count;
    }

    // True when a chat that hides its unread count (muted group chat) has unread messages
    public boolean hasUnreadChat() {
        for (MobilePreview preview: chatPreviews) {
            if (preview instanceof MobileSysNotificationPreview) {
                continue;
            }
            
            MobileChatPreview mobileChatPreview = (MobileChatPreview) preview;
            long unreadMsgCount = mobileChatPreview.getUnreadMsgCount();

            if (unreadMsgCount > 0 && !shouldShowUnreadCount(mobileChatPreview.getChat())) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldShowUnreadCount(MobileChat chat) {
        // Non-group chats always show it; a group chat shows it only when getNotifyNewMessage is
        // TRUE, so null counts as off.
        return !(chat instanceof MobileGroupChat) || BooleanUtils.isTrue(((MobileGroupChat) chat).getNotifyNewMessage());
    }
    
    public void syncChatPreviewsToFile(List<MobilePreview> chatPreviews){
        long currentTime = System.currentTimeMillis();
        // Keyed by identity so each copy belongs to exactly that preview object, whatever equals
        // the preview classes define. The copies are taken now, on the calling thread, so later
        // edits of a preview's list do not reach the background write.
        final Map<MobilePreview, List<MobileChatMessage>> latestCopies = new IdentityHashMap<MobilePreview, List<MobileChatMessage>>();

        for (MobilePreview preview: chatPreviews) {
            if (preview instanceof MobileSysNotificationPreview) {
                continue;
            }

            MobileChatPreview mobileChatPreview  = (MobileChatPreview) preview;
            if (mobileChatPreview.getLatestMessages() != null) {
                latestCopies.put(preview, new ArrayList<MobileChatMessage>(mobileChatPreview.getLatestMessages()));
            }
            MobileChat chat = mobileChatPreview.getChat();
            if (chat instanceof MobileSingleChat) {
            	MobileSingleChat singleChat = (MobileSingleChat) chat;
            	// Changes the live chat: remaining time drops by the time since the last baseline,
            	// floored at 0. Example: 60000 ms remaining, baseline 1000 and now 21000 give
            	// 40000. A null or zero remaining time is left alone.
            	if (singleChat.getRemainTimeInMs() != null && singleChat.getRemainTimeInMs() != 0) {
            		singleChat.setRemainTimeInMs(Math.max(singleChat.getRemainTimeInMs() - (currentTime - initTimeInMs), 0));
            	}
            }
        }

        // Resetting the baseline keeps the next sync from subtracting the same interval again.
        initTimeInMs = currentTime;

        // The background task iterates this snapshot of the list, while the preview objects
        // themselves stay shared with memory.
        final List<MobilePreview> finalPreviews = new ArrayList<MobilePreview>();
        finalPreviews.addAll(chatPreviews);
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop below trims only copies of latestMessages, so this file keeps the
                    // untrimmed lists.
                    fileHelper.writePrivate(FILENAME_CHATS, finalPreviews);

                    for (MobilePreview mobilePreview: finalPreviews) {
                        if (mobilePreview instanceof MobileSysNotificationPreview) {
                            continue;
                        }

                        MobileChatPreview preview = (MobileChatPreview) mobilePreview;
                        //save to file for next usage
                        String cacheFilePath = FileHelper.filePath("chat_messages", preview.getChat().getChatId());
                        List<MobileChatMessage> latestMessages = latestCopies.get(mobilePreview);
                        List<MobileChatMessage> messages = fileHelper.readPrivate(cacheFilePath, new TypeReference<List<MobileChatMessage>>() {});
                        // isAllData with no latest messages leaves the cache file untouched;
                        // without isAllData the file is overwritten with the copy, which is null
                        // when the preview had no latest messages.
                        if (preview.isAllData()) {
                            if (latestMessages != null) {
                                // Drops latest messages whose id is already cached, then appends
                                // the rest, so no message is stored twice. This removes items only
                                // from a copy taken when the sync was requested.
                                Iterator<MobileChatMessage> iterator = latestMessages.iterator();
                                while (iterator.hasNext()) {
                                    MobileChatMessage message = iterator.next();
                                    for (int i = 0; i < messages.size(); i++) {
                                        MobileChatMessage chatMessage = messages.get(i);
                                        if (StringUtils.equals(chatMessage.getId(), message.getId())) {
                                            iterator.remove();
                                            break;
                                        }
                                    }
                                }
                                messages.addAll(latestMessages);
                            } else {
                                continue;
                            }
                        } else {
                            messages = latestMessages;
                        }
                        fileHelper.writePrivate(cacheFilePath, messages);
                    }
                } catch (IOException e) {
                    logger.e("Fail to save ChatPreviews", e);
                }
            }
        });
    }
    
    public void loadChatPreviewsFromFile(){
    	ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // All three reads finish before anything is applied, so an exception from any
                    // of them leaves memory unchanged and is only logged.
                    final long lastModifyTimeInMs = fileHelper.getFileLastModifiedTime(FILENAME_CHATS, true);
                    final Map<String, String> cachedMaxAsReadMsgIds = fileHelper.readPrivate("max_as_read_msg_ids", maxAsReadChatMsgIdsTypeRef);
                    final List<MobilePreview> cachedChatPreviews = fileHelper.readPrivate(
                            FILENAME_CHATS, new TypeReference<List<MobilePreview>>() {});
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cachedMaxAsReadMsgIds != null) {
                                synchronized (mapMaxAsReadMsgIds) {
                                    for (Map.Entry<String, String> entry : cachedMaxAsReadMsgIds.entrySet()) {
                                        // Entries already in memory win over the file, so markers
                                        // set before the load finishes are kept.
                                        if (!mapMaxAsReadMsgIds.containsKey(entry.getKey())) {
                                            mapMaxAsReadMsgIds.put(entry.getKey(), entry.getValue());
                                        }
                                    }
                                }
                            }
                            List<MobilePreview> chatPreviews = getInstance().getChatPreviews();
                            // Cached previews fill the list only when memory is empty, so previews
                            // already set from the server are kept. The baseline becomes the
                            // file's modification time, so the next sync counts down the time
                            // passed since the file was saved.
                            if(Utils.isEmpty(chatPreviews) && !Utils.isEmpty(cachedChatPreviews)){
                            	chatPreviews.addAll(cachedChatPreviews);
                                initTimeInMs = lastModifyTimeInMs;
                                ManagerCenter.getInstance().getChatManager().notifyOnUpdateChatPreview();
                            	Utils.updateUnreadChatMessageCount(prefHelper, getUnreadChatCount());
                            }
                        }
                    });
                } catch (Exception e) {
                    logger.e("fail to load chatpreviews from file");
                }
            }
    	});
    }

	/**
	 * Empties both collections and drops the singleton; activeChatId and the files are left as
	 * they are, and the next getInstance creates a new object.
	 */
	public void clear() {
		chatPreviews.clear();
		mapMaxAsReadMsgIds.clear();
		instance = null;
	}
}
