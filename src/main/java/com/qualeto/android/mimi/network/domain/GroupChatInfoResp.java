/*
 * Pairs one group chat with its impact information; both are read through getters and stay null
 * unless assigned.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChatImpact;

public class GroupChatInfoResp {
    private MobileGroupChat chat;
    private MobileGroupChatImpact impactInfo;

    public MobileGroupChat getChat() {
        return chat;
    }

    public MobileGroupChatImpact getImpactInfo() {
        return impactInfo;
    }
}
