/*
 * Holds the square list as entries that each pair one category with its group chats. The outer
 * class exposes only the list of entries.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileSquareGroupChatCategory;

import java.util.List;

/**
 * 圈子广场列表响应
 *
 */
public class SquareListResp {
    private List<SquareResp> square;

    public List<SquareResp> getSquare() {
        return square;
    }

    /**
     * The entry class is static nested, so it needs no outer instance, and it offers getters only.
     */
    public static class SquareResp {
        private MobileSquareGroupChatCategory category;
        private List<MobileGroupChat> groupChats;

        public MobileSquareGroupChatCategory getCategory() {
            return category;
        }

        public List<MobileGroupChat> getGroupChats() {
            return groupChats;
        }
    }
}
