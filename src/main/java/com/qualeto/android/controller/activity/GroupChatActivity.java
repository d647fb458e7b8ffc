package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.ArrayAlertDialogBuilder;
import com.qualeto.android.controller.NavigationTab;
import com.qualeto.android.controller.ShareInsideController;
import com.qualeto.android.controller.manager.GroupChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.network.ConnectivityMonitor;
import com.qualeto.android.controller.observer.ChatObserver;
import com.qualeto.android.controller.observer.NetworkObserver;
import com.qualeto.android.controller.task.HttpAsyncTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgGroupMember;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.model.domain.GroupChatMessageResult;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.android.util.BroadcastManager;
import com.qualeto.android.util.Constants;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ChatAnimLayer;
import com.qualeto.android.mimi.ui.widgets.chat.ChatMoreUnreadMessageBar;
import com.qualeto.android.view.GroupChatTitleView;
import com.qualeto.android.view.MorphBottomPan;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupMemberStatus;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class GroupChatActivity extends BaseChatActivity implements
		MorphBottomPan.OnGroupMorphPanListener {
	private static final Logger logger = LoggerFactory
			.getLogger(GroupChatActivity.class);

	private static final int ACTION_SINGLE_CHAT = 1;
	private static final int ACTION_KICK_OUT = 2;
	private MobileGroupChat groupChat;
	@InjectView(R.id.avatar)
	private ImageView avatarView;

	private View listLoadingHeader;
	private boolean isAllowPullToLoadMore = true;
	private DisplayImageOptions displayImageOptions;
	private MorphTask morphTask;
	private KickOutTask kickOutTask;
	private BroadcastManager broadcastManager;
	private boolean needUpdateMaxAsReadId = true;
	private MobileScopedUser groupOwner;
	private GroupChatManager groupChatManager;
	private boolean asGroupOwner;
	private View tipsHeader;
	private KickedMemberManager kickedMemberManager;

	private ChatAnimLayer chatAnimLayer;
	private ChatAnimLayer.LayerData likeLayerData;
	private ChatAnimLayer.LayerData summonLayerData;
	private GroupChatTitleView groupChatTitleView;

	public static Intent createIntent(Context context, MobileGroupChat chat) {
		Intent intent = new Intent(context, GroupChatActivity.class);
		intent.putExtra("chat", chat);
		return intent;
	}

	public static void startFrom(Activity activity, MobileGroupChat chat) {
		startFrom(activity, chat, null);
	}

	public static void startFrom(Activity activity, MobileGroupChat chat,
			ShareInsideController.ShareInsideItemBase shareItem) {
		Intent intent = createIntent(activity, chat);
		intent.putExtra("chatShareItem", shareItem);
		// Started for a result with request code 24.
		activity.startActivityForResult(intent, Constants.RequestCode.GROUP_CHAT_ACTIVITY);
	}

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		// The "chat" extra is required. When its name is blank, the stored session's chat is used
		// if one exists.
		groupChat = (MobileGroupChat) getIntent().getExtras().get("chat");
		if (StringUtils.isBlank(groupChat.getName())) {
			ChatSession chatSession = chatManager
					.getChatSessionByChatId(groupChat.getChatId());
			if (chatSession != null) {
				groupChat = (MobileGroupChat) chatSession.getChat();
			}
		}
		initActionBarCustomTitle();

		groupChatManager = ManagerCenter.getInstance().getGroupChatManager();
		// Posting as owner needs both ownership and the per-chat preference cached by
		// cachePostMessageAsGroupOwner.
		asGroupOwner = groupChat.isOwner()
				&& groupChatManager.isPostMessageAsGroupOwner(groupChat
						.getChatId());
		bottomPanFacade.getMorphPan().setAsGroupOwner(asGroupOwner);
		bottomPanFacade.getMorphPan().setOwner(groupChat.isOwner());
		bottomPanFacade.getMorphPan().setOnGroupMorphPanListener(this);

		displayImageOptions = Utils
				.getAvatarDisplayImageOptions(getResources()
						.getDimensionPixelOffset(R.dimen.chat_bottom_avatar_size));
		avatarView.setVisibility(View.VISIBLE);

		editBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Utils.updateViewBackgroundResource(
						avatarView,
						hasFocus ? R.drawable.textfield_subfield_focused_holo_light
								: R.drawable.textfield_subfield_holo_light);
			}

		});

		// The loading header is added before the tips header. Position math elsewhere offsets by
		// getHeaderViewsCount(), which is 2 here.
		View header = LayoutInflater.from(this).inflate(
				R.layout.chat_list_loading_header, listView, false);
		listLoadingHeader = header.findViewById(R.id.loading);
		Utils.setVisibility(listLoadingHeader, View.GONE);
		listView.addHeaderView(header);

		View groupChatTipsHeader = LayoutInflater.from(this).inflate(
				R.layout.group_chat_tips_header, listView, false);
		tipsHeader = groupChatTipsHeader.findViewById(R.id.tips);
		Utils.setVisibility(tipsHeader, View.GONE);
		listView.addHeaderView(groupChatTipsHeader);

		broadcastManager = new BroadcastManager(this);
		broadcastManager.add(new BroadcastManager.BroadcastAction() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (StringUtils.equals(action,
						Constants.Actions.UPDATE_GROUP_CHAT_ACTION)) {
					groupChat = (MobileGroupChat) intent.getExtras()
							.get("chat");
					// A chat the user has quit, or one that was dismissed, closes this screen.
					// Otherwise only the title is refreshed.
					if (!MobileGroupMemberStatus.QUITED.equals(groupChat.getStatus()) &&
						!MobileGroupMemberStatus.DISMISSED.equals(groupChat.getStatus())) {
						setTitle(groupChat.getName());
					} else {
						finish();
					}
				} else if (StringUtils
						.equals(action,
								Constants.Actions.UPDATE_GROUP_CHAT_MEMBER_COUNT_ACTION)) {
					String chatId = intent.getStringExtra("chatId");
					// Broadcasts for other chats are ignored. A missing count extra keeps the
					// current count, and the title animates from the old count to the new one.
					if (StringUtils.equals(chatId, groupChat.getChatId())) {
						int lastMemberCount = groupChat.getMemberCount();
						groupChat.setMemberCount(intent.getIntExtra(
								"groupChatMemberCount",
								groupChat.getMemberCount()));
						groupChatTitleView.startAnimation(lastMemberCount,
								groupChat.getMemberCount());
					}
				}
			}

		}, Constants.Actions.UPDATE_GROUP_CHAT_ACTION,
				Constants.Actions.UPDATE_GROUP_CHAT_MEMBER_COUNT_ACTION);
		// The guidance dialog is shown only on the first visit, because the flag is saved as false
		// right after.
		if (prefHelper.getPrivate(Boolean.TYPE,
				"first_enter_group_chat_activity", true)) {
			showHelperDialog(R.string.dialog_title_group_chat_faq,
					R.string.dialog_message_guidance_for_group_chat);
			prefHelper
					.savePrivate(false, "first_enter_group_chat_activity");
		}
		addObservers();
		initChatMessages();

		chatAnimLayer = new ChatAnimLayer(this, chatLayerView);
		likeLayerData = new ChatAnimLayer.LayerData(R.drawable.ic_chat_like);
		summonLayerData = new ChatAnimLayer.LayerData();
	}

	private void initChatMessages() {
		setProgressBarIndeterminateVisibility(true);

		ChatSession chatSession = chatManager
				.getChatSessionByChatId(groupChat.getChatId());
		if (chatSession != null) {
			groupChat = (MobileGroupChat) chatSession.getChat();
			groupChatTitleView.updateTitle(groupChat.getName(),
					groupChat.getMemberCount());
			List<ChatMessage> chatMessages = chatManager
					.getChatMessageByChatIdWhenEnterChatActivity(groupChat
							.getChatId());
			getAdapter().setChatMessages(chatMessages);
			jumpToBottom();

			// mark the newest message with status 0 as read
			for (int i = chatMessages.size() - 1; i >= 0; --i) {
				if (chatMessages.get(i).getStatus() == ChatMessage.STATUS_NORMAL) {
					chatManager.updateMaxAsReadIdByChatId(groupChat.getChatId(),
							chatMessages.get(i).getMsgId());
					break;
				}
			}
		}
		// A reload is requested even when no local session exists. Its result hides the progress
		// indicator shown above.
		chatManager.reloadGroupChatMessage(groupChat.getChatId());
	}

	private void initActionBarCustomTitle() {
		groupChatTitleView = new GroupChatTitleView(this, groupChat.getName(),
				groupChat.getMemberCount(), new GroupChatTitleView.OnAnimationEndListener() {

					@Override
					public void onAnimationEnd() {
						groupChatTitleView.updateTitle(groupChat.getName(),
								groupChat.getMemberCount());
					}

				});
		groupChatTitleView.getHomeView().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onHomePressed();
					}
				});
		getActionBar().setCustomView(groupChatTitleView);
	}

	@Override
	public void clickOnAvatar(View view) {
		// The avatar view's tag carries its ChatMessage. Taps on the login user's own messages do
		// nothing. The owner gets a chat/kick menu, and everyone else goes straight to a single
		// chat.
		final ChatMessage message = (ChatMessage) view.getTag();
		if (!message.isFromLoginUser()) {
			if (allowKickedOut(message.getUserId())) {
				SimpleArrayMap<Integer, Integer> dialogItems = new SimpleArrayMap<Integer, Integer>();
				dialogItems.put(ACTION_SINGLE_CHAT,
						R.string.group_chat_action_chat);
				dialogItems.put(ACTION_KICK_OUT,
						R.string.group_chat_action_kick);
				ArrayAlertDialogBuilder builder = new ArrayAlertDialogBuilder(
						this, displayMetrics, eventManager);
				builder.setTitle(R.string.dialog_title_group_chat_action);
				builder.setItems(dialogItems,
						new ArrayAlertDialogBuilder.OnCustomClickListener() {

							@Override
							public void onClick(int key) {
								switch (key) {
								case ACTION_SINGLE_CHAT:
									MobileGroupSingleChat singleChat = new MobileGroupSingleChat(
											null, groupChat);
									MobileScopedUser converser = new MobileScopedUser(
											message.getUserId(),
											message.getAvatar());
									singleChat.setConverser(converser);
									SingleChatActivity.startFrom(
											GroupChatActivity.this, singleChat,
											message.getUserId());
									break;
								case ACTION_KICK_OUT:
									// The kick task is created on first use and kept in a field.
									if (kickOutTask == null) {
										kickOutTask = new KickOutTask(
												GroupChatActivity.this);
									}
									MobileScopedUser user = new MobileScopedUser(
											message.getUserId(),
											message.getAvatar());
									kickOutTask.execute(user);
									break;
								}
							}
						});
				if (!isFinishing()) {
					builder.show();
				}
			} else {
				MobileGroupSingleChat singleChat = new MobileGroupSingleChat(
						null, groupChat);
				MobileScopedUser converser = new MobileScopedUser(
						message.getUserId(), message.getAvatar());
				singleChat.setConverser(converser);
				SingleChatActivity.startFrom(GroupChatActivity.this,
						singleChat, message.getUserId());
			}
		}
	}

	/**
	 * Chat id of the group chat in the foreground. It is set in onResume, cleared in onPause, and
	 * read through getCurrentChatId.
	 */
	private static String currentChatId;

	@Override
	protected void onPause() {
		super.onPause();
		currentChatId = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (groupChat != null) {
			currentChatId = groupChat.getChatId();
		}else{
			currentChatId = null;
		}
		getAdapter().notifyDataSetChanged();

	}

	private void addObservers() {
		chatManager.addObserver(chatObserver);
		ConnectivityMonitor.getInstance().addObserver(networkObserver);
	}

	private void removeObservers() {
		chatManager.deleteObserver(chatObserver);
		ConnectivityMonitor.getInstance().deleteObserver(networkObserver);
		if (broadcastManager != null) {
			broadcastManager.unregister();
		}
	}

	/**
	 * Observers and the broadcast receiver registered in onActivityCreate are removed here.
	 */
	@Override
	protected void onDestroy() {
		if (chatManager != null) {
			removeObservers();
		}
		super.onDestroy();
	}

	private ChatObserver chatObserver = new ChatObserver() {
		boolean hasShowMoreUnreadMessageBar = false;

		// Runs at most once per activity instance. p2 is the first visible message index without
		// headers. The bar shows only when the list is not at the first message and there are more
		// unread messages than visible rows. For example, unread 30, first visible 12, 2 headers
		// and last visible 20 give p2 = 10; 30 > 20 - 10, so the bar is shown.
		private void checkShowMoreUnreadMessageBar() {
			if (!hasShowMoreUnreadMessageBar) {
				hasShowMoreUnreadMessageBar = true;
				long unreadCount = chatManager
						.getUnreadMsgCountByChatId(groupChat.getChatId());
				int p1 = listView.getLastVisiblePosition();
				int p2 = listView.getFirstVisiblePosition()
						- listView.getHeaderViewsCount();
				if (p2 > 0 && unreadCount > p1 - p2) {
					// The tag holds the unread count as a Long; clickOnMoreUnreadMessageBar casts
					// it back.
					chatMoreUnreadMessageBar.setTag(unreadCount);
					chatMoreUnreadMessageBar.showUnreadCount(unreadCount);
				}
			}
		}

		@Override
		protected void onReceivedMsg(String chatId) {
			if (StringUtils.equals(chatId, groupChat.getChatId())) {
				chatManager.loadMoreGroupChatMessage(chatId);
			}
		}

		@Override
		protected void onReceivedReadState(String chatId) {
			if (StringUtils.equals(chatId, groupChat.getChatId())) {
				chatManager.loadMoreGroupChatMessage(chatId);
			}
		}

		@Override
		protected void onReloadGroupChatMessage(Result result) {
			GroupChatMessageResult res = (GroupChatMessageResult) result
					.getData();
			// The observer receives results for every chat, so each callback filters by this
			// chat's id.
			if (StringUtils.equals(groupChat.getChatId(), res.getChatId())) {
				handleLoadGroupChatMessageCommon(result);
				checkShowMoreUnreadMessageBar();

				if (result.getStatusCode() == Constants.StatusCode.SUCCESS) {
					// Pulling for more history stays enabled until the server reports that all
					// data has been returned.
					isAllowPullToLoadMore = !res.isAllData();
					jumpToBottom();
					List<ChatMessage> chatMessages = res.getChatMessages();
					if (!Utils.isEmpty(chatMessages)) {
						chatManager.updateMaxAsReadIdByChatId(
								groupChat.getChatId(),
								chatMessages.get(chatMessages.size() - 1)
										.getMsgId());
					}
					showLikeLayer(res.getNewLikeCount());
				}
				updateTipsHeader();
			}
		}

		@Override
		protected void onLoadHistoryGroupChatMessage(Result result) {
			GroupChatMessageResult res = (GroupChatMessageResult) result
					.getData();
			if (StringUtils.equals(groupChat.getChatId(), res.getChatId())) {
				handleLoadGroupChatMessageCommon(result);
				int scrollY = GroupChatActivity.this.getScrollY();
				Utils.setVisibility(listLoadingHeader, View.GONE);
				if (result.getStatusCode() == Constants.StatusCode.SUCCESS) {
					if (!Utils.isEmpty(res.getChatMessages())) {
						getAdapter().notifyDataSetChanged();
						// History is prepended, so the row that was at the top now sits after the
						// new messages and the headers. For example, 20 loaded messages and 2
						// headers give position 22. Reapplying scrollY keeps the visible content
						// from jumping.
						listView.setSelectionFromTop(
								res.getChatMessages().size()
										+ listView.getHeaderViewsCount(),
								scrollY);
					}
					isAllowPullToLoadMore = !res.isAllData();
					updateTipsHeader();
				}
			}
		}

		@Override
		protected void onLoadHistoryGroupChatMessageFromDb(String chatId,
				int count) {
			if (StringUtils.equals(chatId, groupChat.getChatId())) {
				setProgressBarIndeterminateVisibility(false);
				int scrollY = GroupChatActivity.this.getScrollY();
				Utils.setVisibility(listLoadingHeader, View.GONE);
				getAdapter().notifyDataSetChanged();
				// Same position restore as for server history, with count rows loaded from the
				// database placed above the old top row.
				listView.setSelectionFromTop(
						listView.getHeaderViewsCount() + count, scrollY);
			}
		}

		@Override
		protected void onLoadMoreGroupChatMessage(Result result) {
			GroupChatMessageResult res = (GroupChatMessageResult) result
					.getData();
			if (StringUtils.equals(groupChat.getChatId(), res.getChatId())) {
				handleLoadGroupChatMessageCommon(result);
				checkShowMoreUnreadMessageBar();

				if (result.getStatusCode() == Constants.StatusCode.SUCCESS) {
					List<ChatMessage> chatMessages = res.getChatMessages();
					if (!Utils.isEmpty(chatMessages)) {
						chatManager.updateMaxAsReadIdByChatId(
								groupChat.getChatId(),
								chatMessages.get(chatMessages.size() - 1)
										.getMsgId());
						handleMoreNewMessages(chatMessages);
					}
				}
				// The adapter is reset from ChatMessageCenter even when the load failed.
				getAdapter().setChatMessages(
						ChatMessageCenter.getInstance()
								.getChatMessagesByChatId(groupChat.getChatId()));
			}
		}

		@Override
		protected void onReceivedMessageLiked(String chatId, String messageId,
				long likeCount) {
			if (chatId.equals(getChat().getChatId())) {
				getAdapter().notifyDataSetChanged();
			}
		}

		@Override
		protected void onReceivedMessageLikeCount(String chatId, long likeCount) {
			if (chatId.equals(getChat().getChatId())) {
				showLikeLayer(likeCount);
			}
		}

		private void showLikeLayer(long newLikeCount) {
			// Only positive counts produce a like animation, shown as " +N".
			if (newLikeCount > 0L){
				likeLayerData.setText(" +" + newLikeCount);
				chatAnimLayer.show(likeLayerData);
			}
		}

		private void handleLoadGroupChatMessageCommon(Result result) {
			setProgressBarIndeterminateVisibility(false);
			if (result.getStatusCode() != Constants.StatusCode.SUCCESS) {
				String msg = result.getErrMsg();
				if (StringUtils.isNotBlank(msg)) {
					contextToast.show(msg, Toast.LENGTH_SHORT);
				}
			} else {
				GroupChatMessageResult res = (GroupChatMessageResult) result
						.getData();
				groupChat = res.getGroupChat();
				loginUser = res.getLoginUser();
				groupOwner = res.getGroupOwner();
				// The title shows the member count after the name, for example "name(5人)".
				setTitle(groupChat.getName() + "("
						+ groupChat.getMemberCount() + "人)");
				updateBottomBar();
				MorphBottomPan morphBottomPan = bottomPanFacade.getMorphPan();
				morphBottomPan
						.setAvatar(groupOwner == null ? null : groupOwner
								.getAvatar(), loginUser.getAvatar());
				morphBottomPan.setMorphCount(res.getMorphQuota());
				morphBottomPan.setOwner(groupChat.isOwner());

				// Only the first successful load marks the chat read with a null message id. Later
				// loads pass explicit ids.
				if (needUpdateMaxAsReadId) {
					needUpdateMaxAsReadId = false;
					chatManager
							.updateMaxAsReadIdByChatId(groupChat.getChatId(),
									null);
				}
			}
		}

		@Override
		protected void onSendSummons(Result result) {
			if (result.getStatusCode() == Constants.StatusCode.SUCCESS) {
				if (result.getData() != null
						&& result.getData() instanceof ChatMessage
						&& ((ChatMessage) result.getData()).isSummons()) {
					jumpToBottom();
				}
			} else if (result.getStatusCode() != Constants.StatusCode.LOADING) {
				contextToast.show(result.getErrMsg(), Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onReceivedSummons(String chatId, int count) {
			if (StringUtils.equals(chatId, groupChat.getChatId())) {
				showCallMemberTips(count);
			}
		}
	};

	@Override
	protected boolean isValidChat() {
		return true;
	}

	@Override
	protected MobileChat getChat() {
		return groupChat;
	}

	@Override
	protected boolean allowLikeMessage() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_info:
			bottomPanFacade.hideBottomPan();
			GroupChatInfoMemberActivity.startFrom(GroupChatActivity.this,
					groupChat);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Map<String, Object> initHttpParams() {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("chatId", groupChat.getChatId());
		httpParams.put("asGroupOwner", asGroupOwner);
		return httpParams;
	}

	private NetworkObserver networkObserver = new NetworkObserver() {

		@Override
		protected void onNetworkCome() {
			chatManager.loadMoreGroupChatMessage(groupChat.getChatId());
		}

	};

	@Override
	protected void onSendMessageFinish() {
		chatManager.loadMoreGroupChatMessage(groupChat.getChatId());
	}

	/**
	 * Switches the posting identity to the group owner and caches the choice per chat, so the next
	 * entry restores it. groupOwner must already be loaded.
	 */
	@Override
	public void onClickSourceAvatar(View v) {
		asGroupOwner = true;
		displayAvatar(groupOwner.getAvatar());
		groupChatManager.cachePostMessageAsGroupOwner(groupChat.getChatId(), asGroupOwner);
	}

	@Override
	public void onClickDestAvatar(View v) {
		asGroupOwner = false;
		displayAvatar(loginUser.getAvatar());
		groupChatManager.cachePostMessageAsGroupOwner(groupChat.getChatId(), asGroupOwner);
	}

	@Override
	public void onClickMorph(View v) {
		if (morphTask == null) {
			morphTask = new MorphTask(this);
		}
		morphTask.execute();
	}

	@Override
	protected MobileScopedUser userToSendMessage() {
		// Messages are sent as the owner identity only while asGroupOwner is set.
		return asGroupOwner ? groupOwner : loginUser;
	}

	/**
	 * The tip is updated only after all history is loaded and the login user is known. It shows
	 * when the group is more than 24 hours old (1000*60*60*24 = 86,400,000 ms).
	 */
	private void updateTipsHeader() {
		if (!isAllowPullToLoadMore && loginUser != null) {
			Date createTime = groupChat.getCreationTime();
			Utils.setVisibility(
					tipsHeader,
					createTime != null
							&& System.currentTimeMillis() - createTime.getTime() > 1000 * 60 * 60 * 24 ? View.VISIBLE
							: View.GONE);
		}
	}

	/**
	 * Only the owner may kick, and only members not already recorded as kicked in this group.
	 */
	private boolean allowKickedOut(String userId) {
		return groupChat.isOwner()
				&& !getKickedMemberManager().contains(userId);
	}

	private class MorphTask extends ProgressAsyncTask {
		protected MorphTask(Activity activity) {
			super(activity);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			// The server answers with the new login user identity under "user" and the remaining
			// morph quota under "quota".
			httpParams.put("cid", groupChat.getChatId());
			return httpHelper.post("chat/group/transfiguration", httpParams);
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras)
				throws Exception {
			loginUser = httpHelper.parse(data, MobileScopedUser.class, "user");
			int count = httpHelper.parse(data, Integer.TYPE, "quota");
			updateBottomBar();
			MorphBottomPan morphBottomPan = bottomPanFacade.getMorphPan();
			morphBottomPan
					.setAvatar(groupOwner == null ? null : groupOwner
							.getAvatar(), loginUser.getAvatar());
			morphBottomPan.setMorphCount(count);
		}

		@Override
		protected void onClientError(int status, int code, String msg) {
			if (StringUtils.isNotBlank(msg)) {
				contextToast.show(msg, Toast.LENGTH_LONG);
			} else {
				super.onClientError(status, code, msg);
			}
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_morph_failed, Toast.LENGTH_LONG);
		}
	}

	/**
	 * When this is the last live activity, the navigation screen opens on the chat tab first. The
	 * session is updated, sessions are re-sorted and kicked members are persisted before closing.
	 */
	@Override
	public void finish() {
		if (activityService.isLastAlive()) {
			NavigationActivity.startFrom(this,
					NavigationTab.NavigationTabType.CHAT.name());
		}
		if (chatManager != null) {
			chatManager.updateChatSessionWhenChatActivityExit(groupChat);
			getAdapter().notifyDataSetChanged();
			chatManager.sortAllChatSessions();
			getKickedMemberManager().save();
		}
		super.finish();
	}

	private void displayAvatar(String url) {
		ImageLoader.getInstance().displayImage(url,
				avatarView, displayImageOptions);
	}

	private void updateBottomBar() {
		if (groupChat.isOwner()) {
			// The bottom avatar shows the owner's picture only for an owner who posts as owner.
			// Otherwise it shows the login user's.
			displayAvatar(asGroupOwner ? groupOwner.getAvatar()
					: loginUser.getAvatar());
		} else {
			displayAvatar(loginUser.getAvatar());
		}
	}

	public void clickOnMorphPan(View view) {
		// The morph pan opens only after the login user has been loaded.
		if (loginUser != null) {
			bottomPanFacade.clickOnMorphPan(view);
		}
	}

	public void clickOnSecret(View view) {
		SecretActivity.startActivityForResult(this, (String) view.getTag(),
				null, false);
	}

	private class KickOutTask extends HttpAsyncTask {
		private static final String PATH = "chat/group/kick";
		private MobileScopedUser kickedUser;

		public KickOutTask(Context context) {
			super(context);
		}

		/**
		 * The target user is stored before execute() so that call() and the callbacks use it.
		 */
		public void execute(MobileScopedUser kickedUser) {
			this.kickedUser = kickedUser;
			execute();
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("suid", kickedUser.getId());
			return httpHelper.post(PATH, httpParams);
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras)
				throws Exception {
			// On success the member count is decremented locally, the user is recorded as kicked,
			// and a local KICKED notice is appended to the list.
			groupChat.setMemberCount(groupChat.getMemberCount() - 1);
			getKickedMemberManager().add(kickedUser.getId());
			ChatMsgGroupMember msgGroupMember = new ChatMsgGroupMember();
			msgGroupMember.setMemberAvatar(kickedUser.getAvatar());
			msgGroupMember.setMemberId(kickedUser.getId());
			msgGroupMember.setMemberStatus("KICKED");
			
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setChatId(groupChat.getChatId());
			chatMessage.setTime(System.currentTimeMillis());
			chatMessage.setChatMsgItem(msgGroupMember);
			getAdapter().addChatMessage(chatMessage);
		}

		@Override
		protected void onClientError(int status, int code, String msg) {
			// Code 10 still records the member as kicked, so the kick action is no longer offered
			// for that user. It adds no notice message and does not change the member count.
			if (code == 10) {
				getKickedMemberManager().add(kickedUser.getId());
			} else if (StringUtils.isNotBlank(msg)) {
				contextToast.show(msg, Toast.LENGTH_SHORT);
			} else {
				super.onClientError(status, code, msg);
			}
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_operation_failed,
					Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Keeps kicked member ids per group in one private file that maps group id to a list of ids.
	 * Only this group's list is changed, but save() writes the whole map.
	 */
	private class KickedMemberManager {
		private static final String FILENAME_KICKED_MEMBERS = "kicked_members";

		private List<String> kickedMembers;
		private SimpleArrayMap<String, List<String>> kickedMembersData;
		private TypeReference<SimpleArrayMap<String, List<String>>> typeRefKickedMembers = new TypeReference<SimpleArrayMap<String, List<String>>>() {
		};
		private String groupId;

		public KickedMemberManager(String groupId) {
			this.groupId = groupId;
		}

		public void add(String memberId) {
			get().add(memberId);
		}

		public boolean contains(String memberId) {
			return get().contains(memberId);
		}

		/**
		 * Writes on a new thread, and only when this group's list has entries. Errors are logged
		 * and not rethrown.
		 */
		public void save() {
			if (kickedMembers != null && kickedMembers.size() != 0) {
				new Thread() {
					@Override
					public void run() {
						try {
							if (kickedMembersData.size() == 0) {
								fileHelper
										.deletePrivate(FILENAME_KICKED_MEMBERS);
							} else {
								fileHelper.writePrivate(
										FILENAME_KICKED_MEMBERS,
										kickedMembersData);
							}
						} catch (Exception e) {
							logger.error(e.toString(), e);
						}
					}
				}.start();
			}
		}

		/**
		 * Reads the file once, on first use. If reading fails, it starts with an empty map. This
		 * group's list is created and put into the map, so later adds are part of what save()
		 * writes.
		 */
		private List<String> get() {
			if (kickedMembersData == null) {

				try {
					kickedMembersData = fileHelper.readPrivate(
							FILENAME_KICKED_MEMBERS, typeRefKickedMembers);
				} catch (Exception e) {
					logger.error(e.toString(), e);
					kickedMembersData = new SimpleArrayMap<String, List<String>>();
				}
				kickedMembers = kickedMembersData.get(groupId);
				if (kickedMembers == null) {
					kickedMembers = new ArrayList<String>();
					kickedMembersData.put(groupId, kickedMembers);
				}
			}
			return kickedMembers;
		}
	}

	private KickedMemberManager getKickedMemberManager() {
		if (kickedMemberManager == null) {
			kickedMemberManager = new KickedMemberManager(groupChat.getChatId());
		}
		return kickedMemberManager;
	}

	@Override
	protected int getInfoIconResId() {
		return R.drawable.ic_action_info_group_chat;
	}

	@Override
	protected void onActivityResult(int requestCode, Intent data) {
		super.onActivityResult(requestCode, data);
		// Request code 22 returns an updated chat, which replaces the current one.
		if (requestCode == Constants.RequestCode.GROUP_CHAT_INFO_MEMBER_ACTIVITY) {
			groupChat = (MobileGroupChat) data.getExtras().get("chat");
		}
	}

	@Override
	protected boolean isGroupOwner() {
		return groupChat.isOwner();
	}

	/**
	 * Jumps to the first unread message counted from the end of the list. For example, 52 items
	 * and 30 unread select position 22. When the unread count reaches the item count, it goes to
	 * the top.
	 */
	public void clickOnMoreUnreadMessageBar(View view) {
		chatMoreUnreadMessageBar.setVisibility(View.GONE);
		long unreadCount = (Long) chatMoreUnreadMessageBar.getTag();
		int itemCount = listView.getCount();
		if (unreadCount < itemCount) {
			adapter.calUnreadPosition((int) unreadCount);
			listView.setSelection((int) (itemCount - unreadCount));
		} else {
			listView.setSelection(0);
		}
	}

	@InjectView(R.id.unread_messages_bar)
	private ChatMoreUnreadMessageBar chatMoreUnreadMessageBar;

	public void clickOnCallMember(View view) {
		AlertDialogBuilder builder = new AlertDialogBuilder(this,
				displayMetrics, eventManager);
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.call_member_dialog, null);
		builder.setView(dialogView);
		final EditText topicEditText = (EditText) dialogView
				.findViewById(R.id.topic);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						chatManager.sendSummons(groupChat.getChatId(),
								topicEditText.getText().toString(),
								String.valueOf(System.currentTimeMillis()));
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void showCallMemberTips(int count) {
		summonLayerData
				.setText(getString(R.string.call_member_chat_tips, count));
		chatAnimLayer.show(summonLayerData);
	}

	public static String getCurrentChatId() {
		return currentChatId;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
	
	/**
	 * A history load is queued only when the loading header is not yet visible, so repeated idle
	 * events at the top do not queue more loads. The header is hidden again by the history
	 * callbacks. The load starts after a 300 ms delay.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			int firstVisibleIndex = listView.getFirstVisiblePosition();
			if (firstVisibleIndex == 0 && isAllowPullToLoadMore) {
				if (!listLoadingHeader.isShown()) {
					ThreadUtils.postDelayed(new Runnable() {
						
							@Override
							public void run() {
								chatManager
								.loadHistoryGroupChatMessage(groupChat.getChatId());								
							}
						}, 300);
				}
				Utils.setVisibility(listLoadingHeader, View.VISIBLE);
			}
		}
	}
	
	/**
	 * Returns the pixel offset of the first message row so that a later setSelectionFromTop can
	 * keep it in place. At position 0 the header views are on screen, so the row at index
	 * getHeaderViewsCount() is measured instead of child 0. If only headers are laid out, child 0
	 * is used.
	 */
	private int getScrollY() {
		int firstPos = listView.getFirstVisiblePosition();
		int scrollY;
		if (firstPos == 0 && listView.getChildCount() > listView.getHeaderViewsCount()) {
			scrollY = listView.getChildAt(listView.getHeaderViewsCount()).getTop();
		} else {
			scrollY = listView.getChildAt(0).getTop();
		}
		return scrollY;
	}
}
