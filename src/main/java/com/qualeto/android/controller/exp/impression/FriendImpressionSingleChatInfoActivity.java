package com.qualeto.android.controller.exp.impression;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.controller.activity.AbsSingleChatInfoActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;

import roboguice.inject.InjectView;

/**
 * Info of a chat that started from a friend impression question.
 */
public class FriendImpressionSingleChatInfoActivity extends AbsSingleChatInfoActivity {

	@InjectView(R.id.block_other)
	private ChatInfoItemCheckBox blockOtherCheckbox;
	@InjectView(R.id.from)
	private TextView fromView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so that blockOtherCheckbox has already been injected.
		blockOtherCheckbox.setLineMatch(true);
		fromView.setText(R.string.single_chat_info_item_from_friend_impression);
		fromView.setVisibility(View.VISIBLE);
		fromView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickOnStartFromFriendImpression(v);
			}
		});
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_friend_impression_single_chat_info;
	}

	/**
	 * Asks a question of one's own from the friend impression screen.
	 */
	public void clickOnStartFromFriendImpression(View v) {
		FriendImpressionActivity.startFrom(this);
	}
}
