/*
 * Summarises one chat: the chat itself, its last message, a list of the latest messages, and a
 * flag for whether the full data is included. The unread count and a date are held by the parent
 * preview class. The chat and the last message can be replaced after construction through setters.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;
import java.util.List;

public class MobileChatPreview extends MobilePreview {
    private static final long serialVersionUID = -3801718587968479512L;
    private MobileChat chat;
    private MobileChatMessage lastMessage;
    // 最新的消息信息
    private List<MobileChatMessage> latestMessages;
    private boolean allData;

    MobileChatPreview() {

    }

    public MobileChatPreview(MobileChat chat, MobileChatMessage lastMessage, long unreadCount, List<MobileChatMessage> latestMessage, boolean allData) {
        // When no date is given, the preview uses new Date(0), the Unix epoch, rather than null.
        this(chat, lastMessage, unreadCount, latestMessage, allData, new Date(0));
    }

    public MobileChatPreview(MobileChat chat, MobileChatMessage lastMessage, long unreadCount, List<MobileChatMessage> latestMessage, boolean allData, Date date) {
        super(unreadCount, date);
        this.chat = chat;
        this.lastMessage = lastMessage;
        // The caller's list is stored by reference and getLatestMessages returns that same list.
        this.latestMessages = latestMessage;
        this.allData = allData;
    }

    public MobileChat getChat() {
        return chat;
    }

    public void setChat(MobileChat chat) {
        this.chat = chat;
    }

    public MobileChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(MobileChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public List<MobileChatMessage> getLatestMessages() {
        return latestMessages;
    }

    public boolean isAllData() {
        return allData;
    }

    @Override
    public String toString() {
        return "MobileChatPreview [chat=" + chat + ", lastMessage=" + lastMessage + ", latestMessages=" + latestMessages + ", allData=" + allData + ", super" + super.toString() + "]";
    }
}
