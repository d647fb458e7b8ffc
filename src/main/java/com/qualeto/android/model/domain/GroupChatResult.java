/*
 * Extends Result with the chat id and the kind of group chat action, join, quit or load, that
 * produced it, plus an optional impact object. The status code, error message and data go to
 * Result, while the event and chat id are kept here.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileGroupChatImpact;

public class GroupChatResult extends Result {
    private GroupChatEvent event;
    private String chatId;
    private MobileGroupChatImpact impact;

    /**
     * Shorter form that passes null as data. Neither constructor sets impact, so it stays null
     * until setImpact is called.
     */
    public GroupChatResult(int statusCode, String errMsg, String chatId, GroupChatEvent event) {
        this(statusCode, errMsg, null, chatId, event);
    }

    public GroupChatResult(int statusCode, String errMsg, Object data, String chatId, GroupChatEvent event) {
        super(statusCode, errMsg, data);
        this.event = event;
        this.chatId = chatId;
    }

    public GroupChatEvent getEvent() {
        return event;
    }

    public void setEvent(GroupChatEvent event) {
        this.event = event;
    }

    /**
     * There is no setter, so the chat id is fixed when the result is built.
     */
    public String getChatId() {
        return chatId;
    }

    public MobileGroupChatImpact getImpact() {
        return impact;
    }

    public void setImpact(MobileGroupChatImpact impact) {
        this.impact = impact;
    }

    /**
     * 加众聊天群事件类型
     * JOIN(加入聊天群事件)
     * QUIT(退出聊天群事件)
     * LOAD(获取聊天群消息事件)
     */
    public enum GroupChatEvent {
        JOIN,
        QUIT,
        LOAD
    }
}
