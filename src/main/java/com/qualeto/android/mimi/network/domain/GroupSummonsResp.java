/*
 * Carries a group chat and two text fields, a system content string and a summons content string,
 * each read through its own getter.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

public class GroupSummonsResp {
    private MobileGroupChat groupChat;
    private String sysContent;
    private String summonsContent;

    public MobileGroupChat getGroupChat() {
        return groupChat;
    }

    public String getSysContent() {
        return sysContent;
    }

    public String getSummonsContent() {
        return summonsContent;
    }
}
