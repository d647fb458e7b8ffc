/*
 * Single-chat info screen with its own layout. After the parent's onCreate it looks up the
 * block_other check box and turns on its line-match mode. All other behaviour comes from
 * AbsSingleChatInfoActivity.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.os.Bundle;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;

/**
 * 什么冒泡邀请的单身会话信息
 */
public class SecretInvitationSingleChatInfoActivity extends AbsSingleChatInfoActivity {
    
    private ChatInfoItemCheckBox blockOtherCheckBox;
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_secret_invitation_single_chat_info;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViews();
        
        blockOtherCheckBox.setLineMatch(true);
    }
    
    private void findViews() {
        blockOtherCheckBox = (ChatInfoItemCheckBox) findViewById(R.id.block_other);
    }
}
