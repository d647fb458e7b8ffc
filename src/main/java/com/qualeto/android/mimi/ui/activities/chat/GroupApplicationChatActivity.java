/*
 * Shows the conversation between a group-chat applicant and the group owner about one application
 * to join, on top of the shared chat screen in BaseChatActivity. initChat reads the chat and owner
 * flag from the intent extras and, when the chat id is already known, fills the list from the
 * caches. It then registers a message observer and a connectivity observer and calls loadChat.
 * Results arrive in chatObserver, which replaces the chat, current user and messages. Input works
 * only while the application is in process; approving or rejecting goes through ApprovalRequest,
 * whose callback records the decision, locks input, caches the chat and reloads it.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgText;
import com.qualeto.android.mimi.models.entities.chat.GroupApplicationChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatDetailData;
import com.qualeto.android.mimi.models.entities.chat.SingleChatMessageResult;
import com.qualeto.android.mimi.models.observers.ChatResultObserver;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.network.ConnectivityMonitor;
import com.qualeto.android.mimi.network.EventObserver;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.apdaters.chat.ChatMessageAdapter;
import com.qualeto.android.mimi.ui.widgets.MainTabItem;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.chat.ChatFromHeader;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupApplicationChatActivity extends BaseChatActivity implements View.OnClickListener {
	private static final Logger logger = LoggerFactory.getLogger(GroupApplicationChatActivity.class);
	
	/**
	 * The extra keys "chat" and "isOwner" must match the ones initChat reads back.
	 */
	public static Intent createIntent(Context context, GroupApplicationChat chat, boolean isOwner) {
		Intent intent = new Intent(context, GroupApplicationChatActivity.class);
		intent.putExtra("chat", chat);
		intent.putExtra("isOwner", isOwner);
		return intent;
	}
	
	public static void startNewApplication(Activity activity, String groupChatId, boolean isOwner) {
		// A new GroupApplicationChat has no chat id yet, so loadChat will request one for the
		// group applied to. As at the other entry point, it starts in process, so the guest can
		// answer. Both entry points use request code 9, so the caller handles one result either way.
		GroupApplicationChat chat = new GroupApplicationChat();
		chat.setGroupChatId(groupChatId);
		chat.setApplicationStatus(AppConfigModule.GroupChatApplicationStatus.PROCESSING);
		activity.startActivityForResult(createIntent(activity, chat, isOwner), 9);
	}
	
	public static void startApplication(Activity activity, GroupApplicationChat chat, boolean isOwner) {
		activity.startActivityForResult(createIntent(activity, chat, isOwner), 9);
	}
	
	/**
	 * Replaced by the cached copy in initChat and by server results in chatObserver, so methods
	 * must read the field each time rather than keep an earlier reference.
	 */
	private GroupApplicationChat chat;
	/**
	 * Used only to pick the title; whether the approval bar shows depends on chat.isGroupOwner()
	 * instead.
	 */
	private boolean isOwner;
	private ChatFromHeader headerView;
	/**
	 * Created lazily on the first approve or reject and reused afterwards.
	 */
	private ApprovalRequest approvalRequest;
	/**
	 * Set only by updateInputState; gates send and both bottom-pan clicks.
	 */
	private boolean inputEnabled;
	
	@Override
	protected void onInputChanged(Editable s) {
	}

	@Override
	protected void initChat(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		chat = (GroupApplicationChat)extras.get("chat");
		isOwner = extras.getBoolean("isOwner");
		updateTitle();
		// The cached base replaces the one from the intent only when the chat has an id and the
		// cache holds it, so the cached application status wins over the passed one.
		if (chat.getChatId() != null && appContainer.getChatBaseCache().getBase(chat.getChatId()) != null) {
			chat = (GroupApplicationChat)appContainer.getChatBaseCache().getBase(chat.getChatId());
			List<ChatMessage> messages = appContainer.getMessageCache().getMessages(chat.getChatId());
			if (!AppUtils.isCollectionEmpty(messages)) {
				getMessageAdapter().setMessages(messages);
				// Scrolls to the newest message.
				messageList.setSelection(getMessageAdapter().getCount() - 1);
				// Walks back from the end to the newest message with STATUS_NORMAL and marks it as
				// the read position. For three messages whose last has another status, index 2 is
				// skipped and index 1's id is stored.
				for (int i = messages.size() -1; i >= 0; i--) {
					if (messages.get(i).getStatus() == ChatMessage.STATUS_NORMAL) {
						appContainer.getChatBaseCache().setMaxAsReadId(chat.getChatId(), messages.get(i).getMsgId());
						break;
					}
				}
			}
		}
		// The bar and input state use whatever chat is known so far; observers are registered
		// before loadChat so its result is not missed.
		showApprovalBar();
		registerObservers();
		updateInputState();
		loadChat();
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	protected ChatBase getChat() {
		return chat;
	}


	@Override
	protected void attachAdapter(ChatMessageAdapter adapter) {
		// The header and adapter are attached only on the first call; later calls change nothing.
		// ListView on older platforms needs header views added before setAdapter, hence this
		// order.
		if (messageList.getHeaderViewsCount() == 0) {
			headerView = new ChatFromHeader(this);
			messageList.addHeaderView(headerView.bind(chat));
			messageList.setAdapter(adapter);
		}
	}
	
	@Override
	protected int getInfoIcon() {
		return 0;
	}

	private void updateTitle() {
		setTitle(getResources().getString(isOwner ? R.string.label_group_application_chat_owner : R.string.label_group_application_chat_user));
	}

	@Override
	protected boolean isGroupOwner() {
		// Always false here, whatever chat.isGroupOwner() reports.
		return false;
	}

	@Override
	protected boolean showInfoMenu() {
		return false;
	}

	private void updateInputState() {
		// Only PROCESSING enables input; any other status sets the ended hint, disables the edit
		// box and clears the bottom pan.
		if (chat.getApplicationStatus() == AppConfigModule.GroupChatApplicationStatus.PROCESSING) {
			inputEnabled = true;
		} else {
			editBox.setHint(R.string.hint_group_application_end);
			editBox.setEnabled(false);			
			bottomPan.clearPan();
			inputEnabled = false;
		}
	}

	@Override
	protected void refreshChatInfo() {
		loadChat();
	}

	@Override
	public void clickOnAvatar(View view) {
		
	}

	public void clickOnMorphPan(View view) {
	}

	@Override
	public void clickOnSend(View view) {
		// A tap while input is disabled is ignored, as in the two pan handlers below.
		if (inputEnabled) {
			super.clickOnSend(view);
		}
	}

	@Override
	public void clickOnEmoticonBottomPan(View view) {
		if (inputEnabled) {
			super.clickOnEmoticonBottomPan(view);
		}
	}

	@Override
	public void clickOnMainBottomPan(View view) {
		if (inputEnabled) {
			super.clickOnMainBottomPan(view);
		}
	}

	@Override
	protected void navigateToFeed() {
		NavigationActivity.startWithTab(this, MainTabItem.MainNaviTab.CHAT.name());
	}

	
	private void loadChat() {
		// Three paths. With no chat id yet, the chat is requested. With no login user yet, the
		// full detail is loaded, which sets currentUser. Otherwise only the messages are reloaded.
		if (chat.getChatId() == null) {
			messageManager.loadGroupApplicationMessages(getSendParams());
		} else if (currentUser == null) {
			messageManager.loadChatDetail(chat.getChatId());
		} else {
			messageManager.loadNewMessages(chat.getChatId(), false, null);
		}
	}
	
	@Override
	protected Map<String, Object> getSendParams() {
		// Holds exactly one key: chatId once the server has assigned one, otherwise appliedChatId
		// carrying the group chat id, which is how the first request names the application.
		Map<String, Object> params = new HashMap<String, Object>();
		String chatId = chat.getChatId();
		if (chatId != null) {
			params.put("chatId", chatId);
		} else {
			params.put("appliedChatId", chat.getGroupChatId());
		}
		return params;
	}

	private ChatResultObserver chatObserver = new ChatResultObserver() {
		// Per-observer flag making the first successful application-messages result the only one
		// that may add the validation question and show the bar.
		private boolean initialized;
		@Override
		protected void onSingleChatDetail(SingleChatDetailData data) {
			// StringUtils.equals is null-safe, and details for any other chat are ignored.
			if (StringUtils.equals(chat.getChatId(), data.getChat().getChatId())) {
				chat = (GroupApplicationChat) data.getChat();
				currentUser = data.getLoginUser();
				showAvatar(currentUser.getAvatar());
				messageManager.clearUnread(chat.getChatId());
				updateInputState();
				invalidateOptionsMenu();
				showApprovalBar();
				// The chat was just replaced, so the list is reloaded from the message cache under
				// its id.
				getMessageAdapter().setMessages(appContainer.getMessageCache().getMessages(chat.getChatId()));
				updateInputState();
			}
		};
		
		@Override
		protected void onReceivedSummons(String chatId, int memberCount) {
			if (StringUtils.equals(chatId, chat.getChatId())) {
				getMessageAdapter().setMessages(appContainer.getMessageCache().getMessages(chat.getChatId()));
			}
		};
		
		@Override
		protected void onMessageReceived(String chatId) {
			if (StringUtils.equals(chatId, chat.getChatId())) {
				loadChat();
			}
		};
		
		@Override
		protected void onReadStateReceived(String chatId) {
			if (StringUtils.equals(chatId, chat.getChatId())) {
				loadChat();
			}
		};
		
		@Override
		protected void onMessageSendFailed(String chatId, int errorCode, String errMsg) {
			if (StringUtils.equals(chat.getChatId(), chatId)) {
				// Only the blocked-by-converser code disables every input control and sets its
				// hint; other errors just show their message.
				if (errorCode == MobileErrorCode.CHAT_MESSAGE_BLOCKED_BY_CONVERSER.getCode()) {
					morphView.setEnabled(false);
					editBox.setEnabled(false);
					emoticonButton.setEnabled(false);
					sendButton.setEnabled(false);
					editBox.setHint(R.string.chat_blocked_by_converser);
				}
				if (StringUtils.isNotBlank(errMsg)) {
					toastHelper.showText(errMsg, Toast.LENGTH_SHORT);
				}
				invalidateOptionsMenu();
			}
		}
		
		@Override
		protected void onGroupApplicationMessagesResult(ApiResponse response) {
			// Any nonzero status is a failure; a blank message shows no toast.
			if (!(response.getStatusCode() == 0)) {
				String errMsg = response.getErrMsg();
				if (StringUtils.isNotBlank(errMsg)) {
					toastHelper.showText(errMsg, Toast.LENGTH_SHORT);
				}
			} else {
				// A SingleChatMessageResult carries the chat, login user and messages; other data
				// types skip this block.
				if (response.getData() instanceof SingleChatMessageResult) {
					SingleChatMessageResult data = (SingleChatMessageResult) response.getData();
					// The chat is replaced only when the result carries one. currentUser is always
					// taken from the result.
					if (data.getChat() != null) {
						chat = (GroupApplicationChat)data.getChat();
					}
					currentUser = data.getLoginUser();
					showAvatar(currentUser.getAvatar());
					getMessageAdapter().setMessages(data.getMessages());
				}
				
				// Runs on the first successful result even when it was a SingleChatMessageResult,
				// so a later question string is never shown.
				if (!initialized) {
					initialized = true;
					// String data is the group's validation question. A default user and the
					// default avatar are set, the question is stored on the chat, and it is shown
					// as a local message.
					if (response.getData() instanceof String) {
						defaultUser = new ScopedUser(null, null, null, true);
						avatarView.setImageResource(R.drawable.ic_user_avatar_default_normal);
						String question = (String) response.getData();
						chat.setGroupValidationQuestion(question);
						getMessageAdapter().addMessage(buildValidationMessage(question));
					}
					showApprovalBar();
				}
			}
		}
	};
	
	/**
	 * Builds a message that exists only in the adapter, stamped with the current time and posted
	 * by a fixed user with a static avatar.
	 */
	private ChatMessage buildValidationMessage(String question) {
		ChatMessage validationMessage = new ChatMessage();
		validationMessage.setTime(System.currentTimeMillis());
		validationMessage.setUser(new ScopedUser(null, "http://static.example/resources/avatar/0.png?v4", null, true));
		ChatMsgText chatMsgText = new ChatMsgText();
		chatMsgText.setContent(question);
		validationMessage.setChatMsgItem(chatMsgText);
		return validationMessage;
	}

	private EventObserver eventObserver = new EventObserver() {
		@Override
		protected void onNetworkEvent() {
			// Every connectivity event reloads through loadChat.
			loadChat();
		}
	};
	
	private void registerObservers() {
		messageManager.addObserver(chatObserver);
		ConnectivityMonitor.getInstance().addObserver(eventObserver);
	}
	
	private void unregisterObservers() {
		messageManager.deleteObserver(chatObserver);
		ConnectivityMonitor.getInstance().deleteObserver(eventObserver);
	}
	
	@Override
	protected void onDestroy() {
		// Both observers refer to this activity; removing them stops callbacks into destroyed
		// views and releases the activity from the manager and the monitor singleton.
		unregisterObservers();
		super.onDestroy();
	}
	
	private void showApprovalBar() {
		// Shown only when the chat marks the viewer as group owner and the application is in
		// process; it is never hidden here, only in the approval success callback.
		if (chat.isGroupOwner()
				&& chat.getApplicationStatus() == AppConfigModule.GroupChatApplicationStatus.PROCESSING
				) {
			View approvalBar = LayoutInflater.from(this).inflate(R.layout.chat_item_from_group_application, fixedHeader, false);
			// Clearing first keeps a single bar, since this runs from initChat, from each chat
			// detail and from the first application result.
			fixedHeader.removeAllViews();
			fixedHeader.addView(approvalBar);
			AppUtils.setVisibilityIfChanged(fixedHeader, View.VISIBLE);
			approvalBar.findViewById(R.id.group_applied_approve).setOnClickListener(this);
			approvalBar.findViewById(R.id.group_applied_reject).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Approve submits at once; reject first asks for confirmation.
		switch(v.getId()) {
		case R.id.group_applied_approve:
			submitApproval(true);
			break;
		case R.id.group_applied_reject:
			showRejectDialog();
			break;
		}
	}

	private void showRejectDialog() {
		final ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
		builder.setMessage(R.string.dialog_message_group_application_reject);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitApproval(false);
			}
		});
		builder.show();
	}

	private void submitApproval(final boolean approved) {
		if (approvalRequest == null) {
			approvalRequest = new ApprovalRequest(this);
		}
		// The flag is final so the callback can map it to APPROVED or REJECTED.
		approvalRequest.submit(chat.getChatId(), approved, new ApprovalRequest.ApprovalCallback() {
			@Override
			public void onSuccess() {
				// Hides the bar, then records the decision. updateInputState then locks input,
				// because the status is no longer PROCESSING. Saving to the chat cache lets a
				// reopened screen take initChat's cache path and show the decided state.
				AppUtils.setVisibilityIfChanged(fixedHeader, View.GONE);
				chat.setApplicationStatus(approved ? AppConfigModule.GroupChatApplicationStatus.APPROVED : AppConfigModule.GroupChatApplicationStatus.REJECTED);
				updateInputState();
				appContainer.getChatBaseCache().saveBase(chat);
				loadChat();
			}
			
			@Override
			public void onError(int statusCode, int errorCode, String msg) {
				// Only the group-full and join-exceeded codes open a dialog; any other error shows
				// nothing.
				if (errorCode == MobileErrorCode.GROUP_APPLICATION_GROUP_FULL.getCode()) {
					showMemberFullDialog();
				} else if (errorCode == MobileErrorCode.GROUP_CHAT_JOIN_EXCEEDED.getCode()) {
					showJoinExceededDialog();
				}
			}
		});
	}

	private void showMemberFullDialog() {
		final ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
		builder.setMessage(R.string.dialog_message_group_application_full);
		builder.setGravity(Gravity.CENTER_HORIZONTAL);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.dialog_button_group_chat_members_management, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens member management for the group, so the owner can make room.
				GroupChatMemberManagerActivity.start(GroupApplicationChatActivity.this, chat.getGroupChatId());
			}
		});
		builder.show();
	}

	private void showJoinExceededDialog() {
		final ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
		builder.setMessage(R.string.dialog_message_group_application_join_exceeded);
		builder.setGravity(Gravity.CENTER_HORIZONTAL);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.dialog_button_group_chat_join_exceeded_remind, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Builds a text message from the current sender with the fixed reminder text, then
				// passes it with this chat's send parameters to fillSendParams.
				ChatMessage chatMessage = messageManager.createTextMessage(getChat().getChatId(), 
						getSenderUser(), 
						getResources().getString(R.string.text_message_group_application_join_exceeded));
				messageManager.fillSendParams(getSendParams(), chatMessage);
			}
		});
		builder.show();
	}

	/**
	 * Background API task that posts the chat id and decision. A payload is reported as onSuccess
	 * and a server message as onError; with no callback set, both are dropped.
	 */
	public static class ApprovalRequest extends ApiRequestTask {
		private String chatId;
		private boolean approved;
		private ApprovalCallback callback;

		public static interface ApprovalCallback {
			void onSuccess();
			void onError(int statusCode, int errorCode, String msg);
		}


		/**
		 * Form fields chatId and approved go to the chat/group/application endpoint.
		 */
		public JsonNode requestApproval() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("chatId", chatId);
			params.put("approved", approved);
			return api.postForm("chat/group/application", params);
		}
		
		@Override
		protected void onPayload(JsonNode payload, JsonNode extras) {
			if (callback != null) {
				callback.onSuccess();
			}
		}
		
		@Override
		protected void onServerMessage(int statusCode, int errorCode, String msg) {
			if (callback != null) {
				callback.onError(statusCode, errorCode, msg);
			}
		}

		protected ApprovalRequest(Context context) {
			super(context);
		}

		/**
		 * The fields must be set before execute, since call reads them through requestApproval.
		 */
		public void submit(String chatId, boolean approved, ApprovalCallback callback) {
			this.chatId = chatId;
			this.approved = approved;
			this.callback = callback;
			
			execute();
		}

		@Override
		public Object call() {
			return requestApproval();
		}

	}

}
