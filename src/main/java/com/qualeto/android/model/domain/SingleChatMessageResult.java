package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

import java.util.List;

/**
 * Data for opening a single chat: whether chatting is allowed, the chat, the logged-in user, its
 * messages and two optional notice strings. Every field starts null or false until set, so an
 * unset supportChat reads as not supported.
 */
public class SingleChatMessageResult {
    private boolean supportChat;
    
    private MobileSingleChat singleChat;
    private MobileScopedUser loginUser;
    private List<ChatMessage> messages;
    private String systemAlert;
    private String knockNotice;
    /**
     * @return the supportChat
     */
    public boolean isSupportChat() {
        return supportChat;
    }
    /**
     * @param supportChat the supportChat to set
     */
    public void setSupportChat(boolean supportChat) {
        this.supportChat = supportChat;
    }
    /**
     * @return the singleChat
     */
    public MobileSingleChat getSingleChat() {
        return singleChat;
    }
    /**
     * @param singleChat the singleChat to set
     */
    public void setSingleChat(MobileSingleChat singleChat) {
        this.singleChat = singleChat;
    }
    /**
     * @return the loginUser
     */
    public MobileScopedUser getLoginUser() {
        return loginUser;
    }
    /**
     * @param loginUser the loginUser to set
     */
    public void setLoginUser(MobileScopedUser loginUser) {
        this.loginUser = loginUser;
    }
    /**
     * @return the messages
     */
    public List<ChatMessage> getMessages() {
        return messages;
    }
    /**
     * @param messages the messages to set
     */
    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }
    /**
     * @return the systemAlert
     */
    public String getSystemAlert() {
        return systemAlert;
    }
    /**
     * @param systemAlert the systemAlert to set
     */
    public void setSystemAlert(String systemAlert) {
        this.systemAlert = systemAlert;
    }
    /**
     * Null until set, like systemAlert, so callers must handle a missing notice.
     */
    public String getKnockNotice() {
        return knockNotice;
    }
    public void setKnockNotice(String knockNotice) {
        this.knockNotice = knockNotice;
    }
    
}
