/*
 * Returns a list of created group chats plus a boxed Long tm, which can be null.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.List;

public class FriendGroupChatListResp {
    private List<MobileGroupChat> created;
    private Long tm;

    public List<MobileGroupChat> getCreated() {
        return created;
    }

    public Long getTm() {
        return tm;
    }
}
