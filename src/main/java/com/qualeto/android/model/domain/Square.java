/*
 * Serializable pair of a square's group chat list and its category, with plain getters and
 * setters.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileSquareGroupChatCategory;

import java.io.Serializable;
import java.util.List;

public class Square implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized Square instances readable after the class changes,
     * as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -3353989002817359734L;

    private List<MobileGroupChat> groupChats;
    private MobileSquareGroupChatCategory category;
    
    /**
     * Package-private, so only code in this package creates instances. Both fields start null
     * until they are set.
     */
    Square() {
    }
    
    public List<MobileGroupChat> getGroupChats() {
        return groupChats;
    }
    public void setGroupChats(List<MobileGroupChat> groupChats) {
        this.groupChats = groupChats;
    }
    public MobileSquareGroupChatCategory getCategory() {
        return category;
    }
    public void setCategory(MobileSquareGroupChatCategory category) {
        this.category = category;
    }
    
}
