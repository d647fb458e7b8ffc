/*
 * Shows the info screen for a chat with a new friend, setting the block checkbox's line matching
 * once the base class has created the screen and offering an add-friend action that opens
 * InviteActivity.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;

import roboguice.inject.InjectView;

public class NewFriendSingleChatInfoActivity extends AbsSingleChatInfoActivity {

	@InjectView(R.id.block_other)
	private ChatInfoItemCheckBox blockOtherCheckbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		blockOtherCheckbox.setLineMatch(true);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_new_friend_single_chat_info;
	}

	public void clickOnAddFriend(View view) {
		InviteActivity.startFrom(this);
	}
}
