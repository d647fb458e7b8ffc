/*
 * Mutable holder for one single-chat view: the anonymous and login users, the chat, its messages,
 * a pull mark, a refresh interval, a chat-support flag, notice and alert texts, and an avatar id.
 * Each field has a plain getter and setter with no checks, so any value, including null, is stored
 * exactly as given.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.util.List;

/**
 * 单聊消息响应
 *
 */
public class SingleChatMsgResp {
    private MobileScopedUser anonymousUser;
    private MobileScopedUser loginUser;
    private MobileChat chat;
    private List<MobileChatMessage> messages;
    /**
     * The pull mark is an opaque string that is stored and returned as given; the class never
     * parses or checks it.
     */
    private String pullMark;
    /**
     * The field is spelled refreshInteval, and its getter and setter repeat that spelling, so a
     * property lookup by the name refreshInterval will not match. An unset value reads as 0.
     */
    private int refreshInteval;

    // 是否支持聊天
    private boolean supportChat;
    /**
     * knockNotice and systemAlert are plain strings that stay null until set.
     */
    private String knockNotice;

    private String systemAlert;

    private String avatarId;

    public boolean isSupportChat() {
        return supportChat;
    }

    public void setSupportChat(boolean supportChat) {
        this.supportChat = supportChat;
    }

    public String getKnockNotice() {
        return knockNotice;
    }

    public void setKnockNotice(String knockNotice) {
        this.knockNotice = knockNotice;
    }

    public String getSystemAlert() {
        return systemAlert;
    }

    public void setSystemAlert(String systemAlert) {
        this.systemAlert = systemAlert;
    }

    public MobileChat getChat() {
        return chat;
    }

    public void setChat(MobileChat chat) {
        this.chat = chat;
    }

    public List<MobileChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<MobileChatMessage> messages) {
        this.messages = messages;
    }

    public String getPullMark() {
        return pullMark;
    }

    public void setPullMark(String pullMark) {
        this.pullMark = pullMark;
    }

    public int getRefreshInteval() {
        return refreshInteval;
    }

    public void setRefreshInteval(int refreshInteval) {
        this.refreshInteval = refreshInteval;
    }

    public MobileScopedUser getLoginUser() {
        return loginUser;
    }

    public void setLoginUser(MobileScopedUser loginUser) {
        this.loginUser = loginUser;
    }

    public MobileScopedUser getAnonymousUser() {
        return anonymousUser;
    }

    public void setAnonymousUser(MobileScopedUser anonymousUser) {
        this.anonymousUser = anonymousUser;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }
}
