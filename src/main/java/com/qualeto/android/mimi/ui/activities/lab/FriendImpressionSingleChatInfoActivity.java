package com.qualeto.android.mimi.ui.activities.lab;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.chat.AbsSingleChatInfoActivity;

/**
 * Info of a chat that started from a friend impression.
 */
public class FriendImpressionSingleChatInfoActivity extends AbsSingleChatInfoActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_friend_impression_single_chat_info;
	}
}
