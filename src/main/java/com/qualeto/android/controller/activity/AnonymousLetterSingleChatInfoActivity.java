/*
 * Single-chat settings screen for anonymous-letter chats: it keeps the base screen's remark,
 * report and block behaviour with its own layout, and adds a button that starts a new anonymous
 * letter.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.wxapi.WXEntryActivity;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;

public class AnonymousLetterSingleChatInfoActivity extends
		AbsSingleChatInfoActivity {
	
	/**
	 * Bound to the same view id as the base class's checkbox, and used only to turn on line
	 * matching after the base onCreate has set up the views.
	 */
	@InjectView(R.id.block_other)
	private ChatInfoItemCheckBox blockOtherCheckbox;
	
	@Inject
	private EventManager eventManager;
	@Inject
	private DisplayMetrics displayMetrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		blockOtherCheckbox.setLineMatch(true);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_anonymous_single_chat_info;
	}

	/**
	 * A new EventBus is created for each call rather than shared.
	 */
	public void clickOnStartFromAnonymousLetter(View v) {
		WXEntryActivity.sendAnonymousLetter(this, displayMetrics,
				new EventBus());
	}
}
