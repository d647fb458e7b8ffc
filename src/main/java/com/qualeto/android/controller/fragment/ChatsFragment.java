/*
 * Shows the user's chat sessions in a list backed by ChatManager and keeps that list in step with
 * manager updates, broadcasts and task results. onActivityCreated builds the adapter from the
 * manager's cached sessions, registers an observer and a group-chat broadcast receiver, then asks
 * the manager to load previews; observer callbacks push those results back into the list.
 * refreshChatList is the common path, copying the manager's current sessions into the adapter and
 * republishing the unread count, so a change to the manager's data is followed by it. A long press
 * opens a delete or remark dialog, the options popup starts other screens, and onDestroy removes
 * the observer and unregisters the receiver.
 */
package com.qualeto.android.controller.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.activity.CreateGroupChatActivity;
import com.qualeto.android.controller.activity.FriendGroupChatListActivity;
import com.qualeto.android.controller.activity.NavigationActivity;
import com.qualeto.android.controller.activity.NearbyInfoSettingActivity;
import com.qualeto.android.controller.activity.NearbyUserListActivity;
import com.qualeto.android.controller.activity.OwnerGroupChatListActivity;
import com.qualeto.android.controller.activity.RemarkedChatListActivity;
import com.qualeto.android.controller.adapter.ChatListAdapter;
import com.qualeto.android.controller.adapter.ChatOptionAdapter;
import com.qualeto.android.controller.exp.impression.FriendImpressionActivity;
import com.qualeto.android.controller.manager.ChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.ChatObserver;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.RemarkChatTask;
import com.qualeto.android.controller.task.RemoveChatsTask;
import com.qualeto.android.controller.task.SyncQuotaTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.wxapi.WXEntryActivity;
import com.qualeto.android.model.domain.ChatOption;
import com.qualeto.android.model.domain.SectionMap;
import com.qualeto.android.model.domain.SendMessageResult;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.BroadcastManager;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownProgressBar;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupMemberStatus;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ChatsFragment extends RoboFragment implements
		CountDownProgressBar.CountdownCallback, RemoveChatsTask.Callback,
		AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {
	/**
	 * Bit 0 (value 1) of an intent's flags; onNewIntent reloads the list when it is set.
	 */
	public static final int FLAG_CREATE_GROUP_CHAT = 1 << 0;

	@Inject
	protected ContextToast contextToast;
	@Inject
	private DisplayMetrics displayMetrics;
	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private EventManager eventManager;
	@Inject
	private UserService userService;
	@InjectView(R.id.list)
	private ListView listView;
	@InjectView(R.id.empty)
	private TextView emptyView;

	/**
	 * Null until onActivityCreated; refreshIfNeed and onActivityResult check for that before using
	 * it.
	 */
	private ChatListAdapter adapter;
	private ChatManager chatManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chatManager = ManagerCenter.getInstance().getChatManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.older_fragment_chats, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		syncQuotaTask = new SyncQuotaTask(getActivity());
		// Runs without a callback here; the same task object is executed again with a callback
		// when a group chat is created from the popup.
		syncQuotaTask.execute(false, null);

		// 首次加载的时候，缓存聊天列表为空，显示“正在加载中”
		List<ChatSession> chatSessions = chatManager.getChatSessions();
		// The loading text appears only when the cache is empty; updateEmptyView later replaces it
		// with the empty text or hides it.
		if (Utils.isEmpty(chatSessions)) {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(R.string.chat_laoding);
		}
		this.adapter = new ChatListAdapter(getActivity(), this, chatSessions);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(this);
		// Registered after the adapter exists because observer callbacks call refreshChatList,
		// which uses the adapter.
		addObservers();

		broadcastManager = new BroadcastManager(getActivity());
		broadcastManager.add(new BroadcastManager.BroadcastAction() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The broadcast carries the group chat under the key "chat". Quitting or dismissal
				// removes the session locally without a reload, while joining reloads all previews
				// instead.
				MobileGroupChat groupChat = (MobileGroupChat) intent.getExtras()
						.get("chat");
				if (MobileGroupMemberStatus.QUITED.equals(groupChat.getStatus())
						|| MobileGroupMemberStatus.DISMISSED.equals(groupChat.getStatus())) {
					chatManager.removeChatSessionByChatId(groupChat.getChatId());
					refreshChatList();
				} else if (MobileGroupMemberStatus.JOINED.equals(groupChat.getStatus())) {
					loadChats();
				}
			}
		}, Constants.Actions.UPDATE_GROUP_CHAT_ACTION);

		// Loading starts after the observer is registered, so the resulting update reaches this
		// fragment.
		loadChats();
	}

	/**
	 * 加载聊天列表
	 */
	public void loadChats() {
		// The result reaches the list through chatObserver.onUpdateChatPreviews, not through a
		// return value.
		chatManager.loadChatPreviews();
	}

	/**
	 * adapter已初始化且会话列表为空时，重新加载聊天列表
	 */
	public void refreshIfNeed() {
		if (adapter == null) {
			return;
		}
		if (adapter.getCount() == 0) {// 会话列表为空时重新加载
			loadChats();
		}
	}

	/**
	 * 定位到下一个未读消息处
	 */
	public void locateUnreadChat() {
		// Needs the adapter, so it is only usable after onActivityCreated.
		listView.setSelection(adapter.getNextUnreadPosition());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks up session changes made while another screen was in front.
		refreshChatList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaching the observer stops the manager from calling back into a destroyed fragment.
		removeObservers();
		if (broadcastManager != null) {
			broadcastManager.unregister();
		}
	}

	private void addObservers() {
		chatManager.addObserver(chatObserver);
	}

	private void removeObservers() {
		chatManager.deleteObserver(chatObserver);
	}

	private PopupWindow chatOptionPopup;

	/**
	 * Built lazily on the first showChatOptionsPopup call. The first section has an empty title
	 * and four options; the second, titled for group chats, has three.
	 */
	private void initChatOptionsPopup() {
		ViewGroup container = (ViewGroup) LayoutInflater.from(getActivity())
				.inflate(R.layout.chat_option_drop_down_list, null);
		final ListView chatOptionsList = (ListView) container;
		Utils.disableOverScroll(chatOptionsList);

		SectionMap<String, ChatOption> sectionMap = new SectionMap<String, ChatOption>();
		sectionMap.add("", Arrays.asList(ChatOption.REMARK_CHATS,
				ChatOption.FRIEND_IMPRESSION, ChatOption.ANONYMOUS_LETTER, ChatOption.NEARBY));
		sectionMap.add(getString(R.string.menu_group_chat), Arrays.asList(
				ChatOption.JOIN_GROUP_CHAT, ChatOption.CREATE_GROUP_CHAT,
				ChatOption.MINE_GROUP_CHAT));

		final ChatOptionAdapter chatOptionAdapter = new ChatOptionAdapter(getActivity(), sectionMap);
		chatOptionsList.setAdapter(chatOptionAdapter);
		chatOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows report -1 as their position in section; clicks on them do nothing
				// and leave the popup open.
				boolean isHeaderView = chatOptionAdapter
						.getPositionInSectionForPosition(position) == -1;
				if (!isHeaderView) {
					ChatOption option = (ChatOption) chatOptionAdapter
							.getItem(position);
					switch (option) {
					case REMARK_CHATS:
						RemarkedChatListActivity.startFrom(getActivity());
						break;
                    case FRIEND_IMPRESSION:
                        FriendImpressionActivity.startFrom(getActivity());
                        break;
					case ANONYMOUS_LETTER:
						WXEntryActivity.sendAnonymousLetter(getActivity(), displayMetrics, new EventBus());
						break;
					case JOIN_GROUP_CHAT:
						FriendGroupChatListActivity.startFrom(getActivity());
						break;
					case CREATE_GROUP_CHAT:
						MobclickAgent.onEvent(getActivity(), "create_group_chat", "点击[发起群聊]按钮次数");
						// The quota is synced again before opening the create screen, which
						// receives the value from onSuccess.
						syncQuotaTask.execute(false, new SyncQuotaTask.Callback() {
							
							@Override
							public void onSuccess(int quota) {
								CreateGroupChatActivity.startFrom(getActivity(), quota);
							}
						});
						break;
					case MINE_GROUP_CHAT:
						OwnerGroupChatListActivity.startFrom(getActivity());
						break;
                    case NEARBY:
                        // The nearby list opens only when the user's gender is set; otherwise the
                        // settings screen comes first.
                        if (userService.getUserSettings().isGenderSetted()){
                            NearbyUserListActivity.startFrom(getActivity());
                        } else {
                            NearbyInfoSettingActivity.startFrom(getActivity());
                        }
                        break;
					default:
						break;
					}
					// 延迟关闭弹出菜单
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							chatOptionPopup.dismiss();
						}
					}, 50);
				}
			}
		});

		// Width is 180 dp converted to pixels, and the last argument makes the popup focusable.
		chatOptionPopup = new PopupWindow(chatOptionsList,
				Utils.dipToPixels(displayMetrics, 180), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable together with outsideTouchable lets touches outside the popup
		// close it.
		chatOptionPopup
				.setBackgroundDrawable(new BitmapDrawable(getResources()));
		chatOptionPopup.setOutsideTouchable(true);
	}

	public void showChatOptionsPopup(View view) {
		if (chatOptionPopup == null) {
			initChatOptionsPopup();
		}
		// Tapping the anchor while the popup is open closes it instead of showing it again.
		if (chatOptionPopup.isShowing()) {
			chatOptionPopup.dismiss();
		} else {
			// Shifts the popup 95 dp left of the anchor with no vertical offset.
			chatOptionPopup.showAsDropDown(view, -(int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95, displayMetrics),
					-(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, displayMetrics));
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish(View countdownView) {
		// The countdown view is tagged with its ChatSession, whose chat is cast to a single chat
		// here.
		MobileSingleChat singleChat = (MobileSingleChat) ((ChatSession) countdownView
				.getTag(R.id.chat_preview_tag)).getChat();
		Utils.setVisibility(countdownView, View.GONE);

		// 将单聊剩余时间同步为0
		chatManager.updateSingleChatRemainTime(singleChat, 0L);
		refreshChatList();
	}

	/**
	 * Unlike refreshChatList, this also updates the empty-state view from the manager's sessions.
	 */
	private void updateChatSessions() {
		// 刷新未读消息数
		Utils.updateUnreadChatMessageCount(prefHelper,
				chatManager.getUnreadChatCount());
		refreshChatList();

		// 更新空状态提示
		updateEmptyView(Utils.isEmpty(chatManager.getChatSessions()));
	}

	private void refreshChatList() {
		adapter.setChatSessions(chatManager.getChatSessions());
		adapter.notifyDataSetChanged();

		Utils.updateUnreadChatMessageCount(prefHelper,
				chatManager.getUnreadChatCount());
	}

	/**
	 * The session is removed locally only after the server accepts the request; on a client error
	 * the row stays and a toast shows the server message or a generic failure text.
	 */
	private void removeSysPreview() {
		new ProgressAsyncTask(getActivity()) {

			@Override
			public JsonNode call() throws Exception {
				return httpHelper.post(
						"sys_notification/hidden",
						Collections.emptyMap());
			}

			@Override
			protected void onDataReceived(JsonNode data, JsonNode extras)
					throws Exception {
				chatManager.removeSysNotificationChatSession();
				refreshChatList();
			}

			@Override
			protected void onClientError(int status, int code, String msg) {
				// The server message is preferred, with a generic failure
				// text as fallback.
				if (StringUtils.isNotEmpty(msg)) {
					contextToast.show(msg, Toast.LENGTH_SHORT);
				} else {
					contextToast.show(R.string.toast_delete_chat_failed, Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}

	/**
	 * Same flow as removeSysPreview, but posts a removal flag to the knock endpoint and drops the
	 * knock aggregate session.
	 */
	private void removeKnockPreview() {
		new ProgressAsyncTask(getActivity()) {

			@Override
			public JsonNode call() throws Exception {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("remove", true);
				return httpHelper.post(
						"nearby/knock",
						params);
			}

			@Override
			protected void onDataReceived(JsonNode data, JsonNode extras)
					throws Exception {
				chatManager.removeKnockChatSession();
				refreshChatList();
			}

			@Override
			protected void onClientError(int status, int code, String msg) {
				if (StringUtils.isNotEmpty(msg)) {
					contextToast.show(msg, Toast.LENGTH_SHORT);
				} else {
					contextToast.show(R.string.toast_delete_chat_failed, Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}

	/**
	 * Preview updates go through updateChatSessions so the empty view is updated as well; send
	 * results only redraw the list.
	 */
	private ChatObserver chatObserver = new ChatObserver() {

		@Override
		protected void onUpdateChatPreviews() {
			updateChatSessions();
		}

		@Override
		protected void onSendMessageError(String cvid, int errno, String errmsg) {
			refreshChatList();
		}

		@Override
		protected void onSendMessageSuc(SendMessageResult sendMessageResult) {
			refreshChatList();
		}
	};

	private SyncQuotaTask syncQuotaTask;
	private BroadcastManager broadcastManager;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// id为负的项不弹出操作对话框
		if (id < 0) {
			return true;
		}
		ChatSession chatSession = (ChatSession) view
				.getTag(R.id.chat_preview_tag);
		FragmentActivity activity = getActivity();
		// Hosts other than NavigationActivity return false, so the long press is not consumed.
		if (!(activity instanceof NavigationActivity)) {
			return false;
		}

		AlertDialogBuilder chatAlertDialogBuilder = new AlertDialogBuilder(activity,
				displayMetrics, eventManager);
		chatAlertDialogBuilder.setTitle(R.string.dialog_title_chat);
		String[] items;
		// Index 0 is always delete and index 1 is remark, which exists only for remarkable rows;
		// the which switch below relies on this order.
		if (adapter.getItemRemarkable(position))
			items = new String[] { getString(R.string.delete_chat),
					getString(R.string.remark_chat) };
		else
			items = new String[] { getString(R.string.delete_chat) };
		chatAlertDialogBuilder.setItems(items,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// System-notification and knock-aggregate sessions use their own
							// requests; other chats go through RemoveChatsTask, whose result comes
							// back to onDataReceived(String).
							if (chatSession.getChatSessionType() == ChatSession.ChatSessionType.SYS_NOTIFICATION) {
								removeSysPreview();
								break;
							}
                            if (chatSession.getChatSessionType() == ChatSession.ChatSessionType.KNOCK_AGGREGATE) {
                                removeKnockPreview();
                                break;
                            }
							new RemoveChatsTask(getActivity(), ChatsFragment.this)
									.execute(chatSession.getChat()
											.getChatId());
							break;
						case 1:
							final MobileChat chat = chatSession.getChat();
							View view = LayoutInflater.from(getActivity()).inflate(R.layout.remark_chat_dialog_layout, null);
							final EditText editBox = (EditText)view.findViewById(R.id.new_remark);
							// The remark dialog opens only for single chats and is prefilled with
							// any existing remark; other chat types do nothing.
							if(chat instanceof MobileSingleChat){
								MobileSingleChat singleChat = (MobileSingleChat) chat;
								String remark = singleChat.getRemark();
								if(!StringUtils.isEmpty(remark)){
									editBox.setText(remark);
								}
								new AlertDialogBuilder(getActivity(), displayMetrics, eventManager)
										.setTitle(R.string.remark_chat)
										.setView(view)
										.setPositiveButton(R.string.confirm,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														String remark = editBox.getText().toString();
														remarkSingleChat((MobileSingleChat)chat, remark);
													}
												}
										)
										.setNegativeButton(R.string.cancel, null)
										.show();
							}
							break;
						default:
							break;
						}
					}
				});
		// The dialog is shown only while the fragment is still attached.
		if (!isDetached()) {
			chatAlertDialogBuilder.show();
		}
		return true;
	}
	
	/**
	 * The remark is applied to the chat and manager only after the server task reports success,
	 * and super runs first.
	 */
	private void remarkSingleChat(final MobileSingleChat singleChat, final String remark){
		new RemarkChatTask(getActivity()){
			@Override
			protected void onDataReceived(JsonNode data, JsonNode extras)
					throws Exception {
				super.onDataReceived(data, extras);
				singleChat.setRemark(remark);
				chatManager.updateChatSessionBySingleChat(singleChat);
				refreshChatList();
			}
		}
		.execute(singleChat.getChatId(), remark);
	}

	private void updateEmptyView(boolean isEmpty) {
		if (isEmpty) {
			Utils.setVisibility(emptyView, View.VISIBLE);
			emptyView.setText(R.string.chat_empty);
		} else {
			Utils.setVisibility(emptyView, View.GONE);
		}
	}

	@Override
	public void onDataReceived(String cvid) {
		ContextToast.show(getActivity(), R.string.toast_delete_chat_success, Toast.LENGTH_SHORT);
		chatManager.removeChatSessionByChatId(cvid);
		refreshChatList();
		updateEmptyView(adapter.getCount() == 0);
		Utils.updateUnreadChatMessageCount(prefHelper,
				chatManager.getUnreadChatCount());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK result for request code 26 triggers a reload, and a null adapter means
		// the list is not built yet.
		if (resultCode == Activity.RESULT_OK && adapter != null) {
			if (requestCode == 26) {
				loadChats();
			}
		}
	}

	public void onNewIntent(Intent intent) {
		if (Utils.isBitOn(intent.getFlags(), FLAG_CREATE_GROUP_CHAT)) {
			loadChats();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Each scroll records the first visible row in the adapter.
		adapter.setFirstVisibleItem(firstVisibleItem);
	}
}
