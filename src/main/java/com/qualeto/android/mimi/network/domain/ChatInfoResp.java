package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileCircle;

/**
 * Group chat counts are longs that default to 0. The circle may be null.
 */
public class ChatInfoResp {
    private long groupChatCount;
    private long groupChatTodayMsgCount;
    private MobileCircle circle;

    public long getGroupChatCount() {
        return groupChatCount;
    }

    public long getGroupChatTodayMsgCount() {
        return groupChatTodayMsgCount;
    }

    public MobileCircle getCircle() {
        return circle;
    }
}
