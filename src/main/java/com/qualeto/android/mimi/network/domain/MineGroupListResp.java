/*
 * Splits group chats into two lists, owned and joined; each getter returns its list without
 * copying.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.List;

public class MineGroupListResp {
    private List<MobileGroupChat> owned;
    private List<MobileGroupChat> joined;

    public List<MobileGroupChat> getOwned() {
        return owned;
    }

    public List<MobileGroupChat> getJoined() {
        return joined;
    }
}
