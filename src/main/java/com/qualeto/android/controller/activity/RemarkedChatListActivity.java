/*
 * Shows only the chat sessions of type CHAT whose chat is a MobileSingleChat with a non-blank
 * remark, filtered from the chat manager's full session list. onCreate builds the adapter from the
 * current filtered list, registers an observer and then asks the manager to load previews. Each
 * preview update refilters the list and toggles the empty hint. The observer added in onCreate is
 * removed in onDestroy, so the manager stops calling back into a destroyed screen. Tapping a chat
 * opens it and closes this screen, while tapping its info opens a screen chosen by the chat's
 * type.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.controller.SingleChatInfoActivityFactory;
import com.qualeto.android.controller.adapter.ChatListAdapter;
import com.qualeto.android.controller.manager.ChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.ChatObserver;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownProgressBar;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class RemarkedChatListActivity extends TrackedRoboActivity {

	@InjectView(R.id.chat_list)
	private ListView chatListView;
	@InjectView(R.id.empty)
	private TextView emptyView;

	private ChatListAdapter adapter;
	/**
	 * Called by the chat manager whenever previews change; it rebuilds the filtered list so that
	 * chats whose remark was added or removed appear or vanish.
	 */
	private ChatObserver chatObserver = new ChatObserver() {
		@Override
		protected void onUpdateChatPreviews() {
			updateRemarkedChatPreviews();
		};
	};

	/**
	 * Assigned in onCreate before the adapter is built, because getRemarkedChatSessions and the
	 * countdown callback both read it.
	 */
	private ChatManager chatManager;

	/**
	 * Launches this screen with no extras; the list comes entirely from chat manager state.
	 */
	public static void startFrom(Context context) {
		Intent intent = new Intent(context, RemarkedChatListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remarked_chat_list);

		chatManager = ManagerCenter.getInstance().getChatManager();
		// When a preview's countdown ends, its view is hidden, the chat's remaining time is stored
		// as 0 and the list is refiltered; onTick does nothing.
		adapter = new ChatListAdapter(this, new CountDownProgressBar.CountdownCallback() {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish(View countdownView) {
				// The countdown view carries its ChatSession under chat_preview_tag, and the cast
				// relies on this list holding only single-chat sessions, as the filter below
				// ensures.
				MobileSingleChat singleChat = (MobileSingleChat) ((ChatSession) countdownView
						.getTag(R.id.chat_preview_tag)).getChat();
				Utils.setVisibility(countdownView, View.GONE);
				chatManager.updateSingleChatRemainTime(singleChat, 0L);
				updateRemarkedChatPreviews();
			}
		}, getRemarkedChatSessions());
		chatListView.setAdapter(adapter);

		// The observer is added before loadChatPreviews, so the update that loading triggers
		// reaches this screen.
		addObservers();
		chatManager.loadChatPreviews();
	}

	@Override
	protected void onDestroy() {
		removeObservers();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Redraws the rows when the window regains focus so that time-dependent content is
		// refreshed; this is skipped when the list is empty.
		if (hasFocus && adapter.getCount() != 0)
			adapter.notifyDataSetChanged();
	}

	private void addObservers() {
		chatManager.addObserver(chatObserver);

	}

	private void removeObservers() {
		chatManager.deleteObserver(chatObserver);

	}

	/**
	 * Only CHAT sessions react. The unread flag passed on is true when the unread count is
	 * non-zero, and this screen finishes after opening the chat.
	 */
	public void clickOnChat(View view) {
		ChatSession chatSession = (ChatSession) view
				.getTag(R.id.chat_preview_tag);
		if (chatSession.getChatSessionType() == ChatSession.ChatSessionType.CHAT) {
			SingleChatActivity.startFrom(this,
					(MobileSingleChat) chatSession.getChat(),
					chatSession.getUnreadCount() != 0);
			finish();
		}
	}

	/**
	 * Types are checked in order: secret, then group single, then group, so a chat matching more
	 * than one takes the first branch, and one matching none does nothing. For a secret chat the
	 * id is read from the view's default tag, not from the session.
	 */
	public void clickOnChatInfo(View view) {
		ChatSession chatSession = (ChatSession) view
				.getTag(R.id.chat_preview_tag);
		MobileChat chat = chatSession.getChat();
		if (chat instanceof MobileSecretChat) {
			String secretId = (String) view.getTag();

			SecretActivity.startActivityForResult(this, secretId, null, false);
		} else if (chat instanceof MobileGroupSingleChat) {
			SingleChatInfoActivityFactory.startFrom(this,
					(MobileSingleChat) chat);
		} else if (chat instanceof MobileGroupChat) {
			GroupChatInfoMemberActivity
					.startFrom(this, (MobileGroupChat) chat);
		}
	}

	/**
	 * Returns a new list, and an empty manager list yields an empty result. Sessions whose remark
	 * is null, empty or only whitespace are dropped.
	 */
	private List<ChatSession> getRemarkedChatSessions() {
		List<ChatSession> chatSessions = chatManager.getChatSessions();
		List<ChatSession> newChatSessions = new ArrayList<ChatSession>();
		for (ChatSession chatSession : chatSessions) {
			if (chatSession.getChatSessionType() == ChatSession.ChatSessionType.CHAT
					&& (chatSession.getChat() instanceof MobileSingleChat)) {
				MobileSingleChat singleChat = (MobileSingleChat) chatSession
						.getChat();
				if (StringUtils.isNotBlank(singleChat.getRemark())) {
					newChatSessions.add(chatSession);
				}
			}
		}
		return newChatSessions;
	}

	private void updateRemarkedChatPreviews() {
		adapter.setChatSessions(getRemarkedChatSessions());
		// The empty hint is visible only when the filtered list is empty.
		Utils.setVisibility(emptyView, Utils.isEmpty(adapter.getChatSessions()) ? View.VISIBLE
				: View.GONE);
	}
}
