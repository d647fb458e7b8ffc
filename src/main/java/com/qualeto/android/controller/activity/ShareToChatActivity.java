/*
 * Lets the user pick one of their existing chats as the target for an item shared from inside the
 * app. onCreate reads the share item from the intent and fills the adapter with the chat manager's
 * sessions, as filtered by getChatSessions. It then registers an observer that refilters on
 * preview updates and asks the manager to load previews; onDestroy removes the observer. A secret
 * share opens the chosen chat directly. A group chat share first confirms in a dialog that
 * collects optional text, and it refuses to share a group into itself. The chosen chat screen
 * receives the share item, and this screen finishes.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.controller.ShareInsideController;
import com.qualeto.android.controller.SingleChatInfoActivityFactory;
import com.qualeto.android.controller.adapter.ChatListAdapter;
import com.qualeto.android.controller.manager.ChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.ChatObserver;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ShareType;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownProgressBar;
import com.qualeto.android.view.ShareAlertDialogBuilder;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class ShareToChatActivity extends TrackedRoboActivity {

	@InjectView(R.id.list)
	protected ListView listView;

	@InjectView(R.id.empty)
	protected TextView emptyView;

	private ChatListAdapter adapter;
	@Inject
	protected PreferencesHelper prefHelper;
	private ShareInsideController.ShareInsideItemBase shareItem;
	@Inject
	private DisplayMetrics displayMetrics;
	@Inject
	private ContextToast contextToast;
	
	public static void startForShare(Context context, ShareInsideController.ShareInsideItemBase shareItem) {
		Intent intent = new Intent(context, ShareToChatActivity.class);
		intent.putExtra("chatShareItem", shareItem);
		context.startActivity(intent);
	}

	private ChatManager chatManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat_selection_list);

		// Must be read before the adapter is built, because getChatSessions supplies the adapter's
		// first list and filters on the share type. clickOnChat and getChatSessions dereference
		// shareItem without a null check.
		shareItem = (ShareInsideController.ShareInsideItemBase) getIntent().getSerializableExtra("chatShareItem");

		chatManager = ManagerCenter.getInstance().getChatManager();

		// When a row's countdown ends, the countdown view is hidden, the single chat's remaining
		// time is set to 0 in the manager, and the list is refiltered. Ticks are ignored.
		adapter = new ChatListAdapter(this, new CountDownProgressBar.CountdownCallback() {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish(View countdownView) {
				MobileSingleChat singleChat = (MobileSingleChat) ((ChatSession) countdownView
						.getTag(R.id.chat_preview_tag)).getChat();

				Utils.setVisibility(countdownView, View.GONE);
				chatManager.updateSingleChatRemainTime(singleChat, 0L);

				updateChatSessions();
			}
		},getChatSessions());

		listView.setAdapter(adapter);

		// The observer is registered before loadChatPreviews, so a preview update caused by that
		// load reaches onUpdateChatPreviews.
		addObservers();
		chatManager.loadChatPreviews();
	}



	/**
	 * Share types other than SECRET and GROUP_CHAT do nothing on click.
	 */
	public void clickOnChat(final View view) {
		if (shareItem.getShareType() == ShareType.SECRET) {
			startChatActivity(view);
			finish();
		} else if (shareItem.getShareType() == ShareType.GROUP_CHAT) {
			final ShareInsideController.ShareInsideGroupChatItem shareGroupChatItem = (ShareInsideController.ShareInsideGroupChatItem) shareItem;
			ChatSession chatSession = (ChatSession) view.getTag(R.id.chat_preview_tag);
			if (chatSession.getChatSessionType() == ChatSession.ChatSessionType.CHAT) {
				final MobileChat chat = chatSession.getChat();

				// Sharing a group into its own chat is refused with a toast. getChatSessions
				// already leaves that group out of the list, so this is a second check.
				if(chat.getChatId().equals(shareGroupChatItem.getGroupChatId())) {
					contextToast.show(getResources().getString(R.string.toast_share_to_self), Toast.LENGTH_SHORT);
				} else {
					final ShareAlertDialogBuilder dialogBuilder = new ShareAlertDialogBuilder(this, displayMetrics, eventManager);
					// The dialog shows the group's name and icon. For a single chat it shows only
					// the other user's avatar. Other chat kinds get no display call.
					if (chat instanceof MobileGroupChat) {
						MobileGroupChat groupChat = (MobileGroupChat) chat;
						dialogBuilder.display(R.string.dialog_share_title, groupChat.getName(), groupChat.getIcon());
					} else if (chat instanceof MobileSingleChat) {
						MobileSingleChat singleChat = (MobileSingleChat) chat;
						dialogBuilder.display(R.string.dialog_share_title, null, singleChat.getConverser().getAvatar());
					}
					dialogBuilder.setNegativeButton(R.string.dialog_button_share_cancle, null);
					dialogBuilder.setPositiveButton(R.string.dialog_button_share_send, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The typed text is stored on the share item before the chat screen
							// receives it.
							shareGroupChatItem.setTextToSend(dialogBuilder.getContent());
							startChatActivity(view);
							finish();
						}
					});
					dialogBuilder.show();

				}
			}
		}
	}
	
	/**
	 * Only CHAT sessions open a chat. For single chats the unread flag is true when the session
	 * has any unread messages.
	 */
	private void startChatActivity(View view){
		ChatSession chatSession = (ChatSession) view.getTag(R.id.chat_preview_tag);
		if (chatSession.getChatSessionType() == ChatSession.ChatSessionType.CHAT) {
			final MobileChat chat = chatSession.getChat();
			
			if (chat instanceof MobileSingleChat) {
				SingleChatActivity.startFrom(this, (MobileSingleChat) chat, chatSession.getUnreadCount() != 0, shareItem);
			} else if (chat instanceof MobileGroupChat) {
				GroupChatActivity.startFrom(this, (MobileGroupChat) chat, shareItem);
			}
		}
	}

	@Override
	protected void onHomePressed() {
		onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Redraws the rows when the window regains focus, for example after the share dialog
		// closes. An empty list is skipped.
		if (hasFocus && adapter.getCount() != 0) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// When activityService reports this as the last live activity, NavigationActivity is
		// started with 0 before the normal back handling closes this screen.
		if (activityService.isLastAlive()) {
			NavigationActivity.startFrom(this, 0);
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		removeObservers();
		super.onDestroy();
	}

	/**
	 * One shared instance, so that addObservers and removeObservers pass the same object to the
	 * manager.
	 */
	ChatObserver chatObserver = new ChatObserver() {

		@Override
		protected void onUpdateChatPreviews() {
			updateChatSessions();
		}
	};

	private void addObservers() {
		chatManager.addObserver(chatObserver);
	}

	private void removeObservers() {
		chatManager.deleteObserver(chatObserver);
	}

	/**
	 * Opens a detail screen for the session in the view's tag. Secret chats take their id from the
	 * view's plain tag rather than from the chat object. The CHAT and NEARBY_KNOCK_CHAT branch
	 * falls through into default, which only breaks.
	 */
	public void clickOnChatInfo(View view) {
		ChatSession chatSession = (ChatSession) view.getTag(R.id.chat_preview_tag);
		if (chatSession != null) {
			switch (chatSession.getChatSessionType()) {
			case ChatSession.ChatSessionType.KNOCK_AGGREGATE: {
				KnockChatListActivity.startFrom(this);
			}
				break;
			case ChatSession.ChatSessionType.CHAT:
			case ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT: {
				MobileChat chat = chatSession.getChat();
				if (chat instanceof MobileSecretChat) {
					String secretId = (String) view.getTag();
					SecretActivity.startActivityForResult(this, secretId, null,false);
				} else if (chat instanceof MobileGroupSingleChat) {
					SingleChatInfoActivityFactory.startFrom(this, (MobileSingleChat) chat);
				} else if (chat instanceof MobileGroupChat) {
					GroupChatInfoMemberActivity.startFrom(this, (MobileGroupChat) chat);
				}
			}
			default:
				break;
			}
		}
	}

	/**
	 * The empty view is based on the manager's full session list, not the filtered list given to
	 * the adapter. It therefore stays hidden when sessions exist but all of them were filtered
	 * out.
	 */
	private void updateChatSessions() {
		adapter.setChatSessions(getChatSessions());

		int emptyVisibility = Utils.isEmpty(chatManager.getChatSessions()) ? View.VISIBLE : View.GONE;
		Utils.setVisibility(emptyView, emptyVisibility);

		// Also stores the manager's current unread chat count through prefHelper.
		Utils.updateUnreadChatMessageCount(prefHelper, chatManager.getUnreadChatCount());
	}

	/**
	 * Keeps only CHAT sessions, in the manager's order, and for a group chat share also drops the
	 * group being shared. Example: sessions [knock aggregate, group A, group B, single X] with
	 * group A being shared give [group B, single X].
	 */
	private List<ChatSession> getChatSessions() {
		List<ChatSession> chatSessions = chatManager.getChatSessions();
		List<ChatSession> newChatSessions = new ArrayList<ChatSession>();

		for (ChatSession chatSession : chatSessions) {
			if(chatSession.getChatSessionType() == ChatSession.ChatSessionType.CHAT) {
				if(shareItem.getShareType()== ShareType.GROUP_CHAT) {
					MobileChat chat = chatSession.getChat();
					if(chat instanceof MobileGroupChat) {
						MobileGroupChat groupChat = (MobileGroupChat) chat;
						String groupChatId = ((ShareInsideController.ShareInsideGroupChatItem) shareItem).getGroupChatId();
						if(groupChat.getChatId().equals(groupChatId)) {
							continue;
						}
					}
				}
				newChatSessions.add(chatSession);
			}
		}
		return newChatSessions;
	}

}
