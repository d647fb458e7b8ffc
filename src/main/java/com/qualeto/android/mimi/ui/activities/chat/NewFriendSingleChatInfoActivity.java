/*
 * Shows the info screen for a one-to-one chat with a new friend, using its own layout. After the
 * parent's setup it sets the block-other box to line-match, and the add-friend button opens the
 * invite screen.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.os.Bundle;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.share.InviteActivity;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;

public class NewFriendSingleChatInfoActivity extends AbsSingleChatInfoActivity {

    private ChatInfoItemCheckBox blockOtherBox;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_friend_single_chat_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        blockOtherBox = (ChatInfoItemCheckBox) findViewById(R.id.block_other);
        blockOtherBox.setLineMatch(true);
    }

    public void clickOnAddFriend(View view){
        InviteActivity.start(this);
    }
}
