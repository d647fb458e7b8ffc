/*
 * Mutable holder for a batch of older chat messages and a primitive allData flag that reads false
 * until set. The getter returns the stored list itself, not a copy, so changes to it show up here.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;

import java.util.List;

public class LoadHistoryMessagesResp {
    private List<MobileChatMessage> messages;
    private boolean allData;

    public List<MobileChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<MobileChatMessage> messages) {
        this.messages = messages;
    }

    public boolean isAllData() {

        return allData;
    }

    public void setAllData(boolean allData) {
        this.allData = allData;
    }
}
