package com.qualeto.android.model.service;

import com.qualeto.android.model.dao.ChatSessionDao;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Chat session types: 0 single user and group chat, 1 nearby knock message,
 * 2 knock aggregate, 3 app notification.
 */
public class ChatService{
    private ChatSessionDao chatSessionDao = new ChatSessionDao();

    private static ChatService instance;

    /**
     * Single instance, created lazily. clear() drops it, so the next call reloads sessions from
     * the DAO.
     */
    public static ChatService getInstance(){
        if(instance == null){
            instance = new ChatService();
        }
        return instance;
    }

    private List<ChatSession> chatSessions = new ArrayList<ChatSession>();
    private List<ChatSession> nearbyKnockChatSessions = new ArrayList<ChatSession>();
    private ChatSessionComparator chatSessionComparator = new ChatSessionComparator();

    /**
     * Type 1 sessions go to the nearby list. Every other type, including the knock aggregate and
     * notifications, goes to chatSessions.
     */
    private ChatService(){
        List<ChatSession> datas = chatSessionDao.getAllChatSessions();
        for(ChatSession cs : datas){
            if(cs.getChatSessionType() == ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT){
                nearbyKnockChatSessions.add(cs);
            }else{
                chatSessions.add(cs);
            }
        }
    }

    private String activeChatId;
    public void setActiveChatId(String activeChatId){
        this.activeChatId = activeChatId;
    }
    public String getActiveChatId(){
        return activeChatId;
    }

    public void sortAllChatSessions(){
        Collections.sort(chatSessions, chatSessionComparator);
        Collections.sort(nearbyKnockChatSessions, chatSessionComparator);
    }

    public List<ChatSession> getChatSessions(){
        return chatSessions;
    }

    public List<ChatSession> getNearbyChatSessions(){
        return nearbyKnockChatSessions;
    }

    public void deleteAllChatSessions(){
        chatSessions.clear();
        nearbyKnockChatSessions.clear();
        chatSessionDao.deleteChatSessions();
    }

    public void saveChatSessions(List<ChatSession> chatSessions){
        // When the caller passes the list from getChatSessions, clearing first would empty the
        // source before addAll copies it, so the copy is skipped for the same list.
        if(this.chatSessions != chatSessions){
            this.chatSessions.clear();
            this.chatSessions.addAll(chatSessions);
        }
        chatSessionDao.update(this.chatSessions);
    }

    public void saveNearbyChatSessions(List<ChatSession> nearbyKnockChatSessions){
        if(this.nearbyKnockChatSessions != nearbyKnockChatSessions){
            this.nearbyKnockChatSessions.clear();
            this.nearbyKnockChatSessions.addAll(nearbyKnockChatSessions);
        }
        chatSessionDao.update(nearbyKnockChatSessions);
    }

    public void removeNearbyChatSessionByChatId(String chatId){
        for(ChatSession cs : nearbyKnockChatSessions){
            if(StringUtils.equals(cs.getChatId(), chatId)){
                // The break right after remove keeps the for-each from stepping on the changed
                // list.
                nearbyKnockChatSessions.remove(cs);
                chatSessionDao.deleteChatSession(cs);
                // The removed session's unread count is taken off the knock aggregate.
                updateKnockAggregateByReadCount(cs.getUnreadCount());
                break;
            }
        }
    }

    public void removeChatSessionByChatId(String chatId){
        ChatSession chatSession = getChatSessionByChatId(chatId);
        if(chatSession != null){
            // Type 0 lives in chatSessions. Any other type found by chat id is treated as a nearby
            // session, and its unread count is taken off the aggregate.
            if(chatSession.getChatSessionType() == ChatSession.ChatSessionType.CHAT){
                chatSessions.remove(chatSession);
            }else{
                nearbyKnockChatSessions.remove(chatSession);
                updateKnockAggregateByReadCount(chatSession.getUnreadCount());
            }
            chatSessionDao.deleteChatSession(chatSession);
        }
    }

    public void removeKnockChatSession(){
        ChatSession chatSession = getKnockChatSession();
        if(chatSession != null){
            chatSessions.remove(chatSession);
            chatSessionDao.deleteChatSession(chatSession);
        }
    }

    public void removeSysNotificationChatSession(){
        ChatSession chatSession = getSysNotificationChatSession();
        if(chatSession != null){
            chatSessions.remove(chatSession);
            chatSessionDao.deleteChatSession(chatSession);
        }
    }

    public void updateChatSessionLastUpdateTimeByChatId(String chatId, long lastUpdateTime, boolean needSync){
        ChatSession chatSession = getChatSessionByChatId(chatId);
        // Update time only moves forward. With needSync false the change stays in memory.
        if(chatSession != null && chatSession.getLastUpdateTime() < lastUpdateTime){
            chatSession.setLastUpdateTime(lastUpdateTime);
            if(needSync){
                chatSessionDao.updateChatSession(chatSession);
            }
        }
    }

    public void updateChatSessionBySingleChat(MobileSingleChat mobileSingleChat){
        ChatSession chatSession = getChatSessionByChatId(mobileSingleChat.getChatId());
        if(chatSession != null){
            chatSession.setChat(mobileSingleChat);
            chatSessionDao.updateChatSession(chatSession);
        }
    }

    public void updateChatSessionBySingleChat(MobileSingleChat mobileSingleChat, long lastCalRemainTimeInMs){
        ChatSession chatSession = getChatSessionByChatId(mobileSingleChat.getChatId());
        if(chatSession != null){
            chatSession.setChat(mobileSingleChat);
            chatSession.setLastCalRemainTimeInMs(lastCalRemainTimeInMs);
            chatSessionDao.updateChatSession(chatSession);
        }
    }

    public void updateChatSessionByGroupChat(MobileGroupChat mobileGroupChat){
        ChatSession chatSession = getChatSessionByChatId(mobileGroupChat.getChatId());
        if(chatSession != null){
            chatSession.setChat(mobileGroupChat);
            chatSessionDao.updateChatSession(chatSession);
        }
    }

    public void updateSysNotificationChatSession(MobileSysNotification mobileSysNotification){
        ChatSession sysChatSession = getSysNotificationChatSession();
        if(sysChatSession != null){
            sysChatSession.setLastSysNotification(mobileSysNotification);
            chatSessionDao.updateChatSession(sysChatSession);
        }
    }

    public void updateChatSession(ChatSession chatSession){
        ChatSession oldChatSession = null;
        // Types 0 and 1 are matched by chat id. Types 2 and 3 are found by type, first match only.
        // Other types never match and are always inserted.
        switch(chatSession.getChatSessionType()){
            case ChatSession.ChatSessionType.CHAT:
            case ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT:
                oldChatSession = getChatSessionByChatId(chatSession.getChatId());
                break;
            case ChatSession.ChatSessionType.SYS_NOTIFICATION:
                oldChatSession = getSysNotificationChatSession();
                break;
            case ChatSession.ChatSessionType.KNOCK_AGGREGATE:
                oldChatSession = getKnockChatSession();
                break;
        }
        // Only a session with no match is inserted, at the front of its list. The DAO write
        // happens either way.
        if(oldChatSession == null){
            if(chatSession.getChatSessionType() == ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT){
                nearbyKnockChatSessions.add(0, chatSession);
            }else{
                chatSessions.add(0, chatSession);
            }
            
        }
        chatSessionDao.updateChatSession(chatSession);
    }

    public ChatSession getChatSessionByChatId(String chatId){
        // A null id finds nothing. chatSessions is searched before the nearby list.
        if(chatId != null){
            for(ChatSession cs : chatSessions){
                if(StringUtils.equals(cs.getChatId(), chatId)){
                    return cs;
                }
            }
            for(ChatSession cs : nearbyKnockChatSessions){
                if(StringUtils.equals(cs.getChatId(), chatId)){
                    return cs;
                }
            }
        }
        return null;
    }

    public ChatSession getKnockChatSession(){
        // The knock aggregate is looked up in chatSessions only, and the first match wins.
        for(ChatSession cs : chatSessions){
            if(cs.getChatSessionType() == ChatSession.ChatSessionType.KNOCK_AGGREGATE){
                return cs;
            }
        }
        return null;
    }

    public ChatSession getSysNotificationChatSession(){
        for(ChatSession cs : chatSessions){
            if(cs.getChatSessionType() == ChatSession.ChatSessionType.SYS_NOTIFICATION){
                return cs;
            }
        }
        return null;
    }

    public void moveChatSessionToFrontByChatId(String chatId){
        ChatSession chatSession = getChatSessionByChatId(chatId);
        moveChatSessionToFront(chatSession);
    }

    public void moveSysNotificationChatSessionToFront(){
        ChatSession chatSession = getSysNotificationChatSession();
        moveChatSessionToFront(chatSession);
    }
    
    public void moveKnockChatSessionToFront(){
        ChatSession chatSession = getKnockChatSession();
        moveChatSessionToFront(chatSession);
    }

    private void moveChatSessionToFront(ChatSession chatSession){
        // Null is ignored, so callers may pass a session that was not found. The session goes to
        // index 0 of the list its type belongs to.
        if(chatSession != null){
            if(chatSession.getChatSessionType() == ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT){
                nearbyKnockChatSessions.remove(chatSession);
                nearbyKnockChatSessions.add(0, chatSession);
            }else{
                chatSessions.remove(chatSession);
                chatSessions.add(0, chatSession);
            }
        }
    }

    public void setChatSessionRead(String chatId){
        ChatSession cs = getChatSessionByChatId(chatId);
        // Nothing unread means no DB write.
        if(cs == null || cs.getUnreadCount() == 0){
            return;
        }
        if(cs.getChatSessionType() == ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT){
            // This must run before the count is reset below, because it subtracts that count.
            updateKnockAggregateByReadCount(cs.getUnreadCount());
        }
        cs.setUnreadCount(0);
        cs.setMaxReadMsgId(null);
        
        chatSessionDao.updateChatSession(cs);
    }

    private void updateKnockAggregateByReadCount(long count){
        ChatSession knockChatSession = getKnockChatSession();
        if(knockChatSession != null){
            // Clamped at zero: an aggregate of 3 minus 5 read gives 0, not -2.
            knockChatSession.setUnreadCount(Math.max(0, knockChatSession.getUnreadCount() - count));
            chatSessionDao.updateChatSession(knockChatSession);
        }
    }
    
    public void setSysNotificationChatSessionAllRead(){
        ChatSession sysChatSession = getSysNotificationChatSession();
        if(sysChatSession != null){
            sysChatSession.setUnreadCount(0);
            chatSessionDao.updateChatSession(sysChatSession);
        }
    }

    public void setKnockChatSessionAllRead(){
        for(ChatSession cs : nearbyKnockChatSessions){
            cs.setUnreadCount(0);
            chatSessionDao.updateChatSession(cs);
        }
        ChatSession knockChatSession = getKnockChatSession();
        if(knockChatSession != null){
            knockChatSession.setUnreadCount(0);
            chatSessionDao.updateChatSession(knockChatSession);
        }
    }

    public long getUnreadMsgCountByChatId(String chatId){
        ChatSession cs = getChatSessionByChatId(chatId);
        return cs != null ? cs.getUnreadCount() : 0;
    }

    /**
     * Counts unread messages, not chats, and only in chatSessions. Group chats count only when
     * notifyNewMessage is true; null counts as off.
     */
    public int getUnreadChatCount(){
        int totalUnreadChat = 0;
        for(ChatSession item : chatSessions){
            if(shouldShowUnreadCount(item.getChat())){
                totalUnreadChat += item.getUnreadCount();
            }
        }
        return totalUnreadChat;
    }

    public boolean hasUnreadChat(){
        // Unlike getUnreadChatCount, muted group chats count here.
        for(ChatSession item : chatSessions){
            if(item.getUnreadCount() > 0){
                return true;
            }
        }
        return false;
    }

    private boolean shouldShowUnreadCount(MobileChat chat){
        return !(chat instanceof MobileGroupChat) || BooleanUtils.isTrue(((MobileGroupChat)chat).getNotifyNewMessage());
    }

    public void clear(){
        // Code still holding the old instance keeps its lists.
        instance = null;
    }

    public class ChatSessionComparator implements Comparator<ChatSession>{
        @Override
        public int compare(ChatSession preChatSession, ChatSession nextChatSession){
            // Comparing signs instead of casting the difference to int avoids overflow; a gap of
            // 5,000,000,000 ms would wrap. A larger lastUpdateTime sorts first.
            long deltaTime = nextChatSession.getLastUpdateTime() - preChatSession.getLastUpdateTime();
            return deltaTime > 0 ? 1 : (deltaTime < 0 ? -1 : 0);
        }
    }
}
