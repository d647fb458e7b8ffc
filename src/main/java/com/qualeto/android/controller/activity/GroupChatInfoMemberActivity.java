/*
 * Shows one group chat's info screen. Owners can edit the name, description, permission and icon,
 * and any viewer can toggle notifications, block all, invite, report, and leave or disband.
 * onCreate reads either a serialized chat or only a chat id from the intent, registers an observer
 * on the shared group chat manager and asks it to load the chat; the observer's success callback
 * stores the chat and impact and redraws through setupViews. Child screens report back through
 * onActivityResult, which swaps in the returned chat and redraws. Server changes run in progress
 * tasks that keep the "group_chat_notification" preference set in step, broadcast the updated chat
 * locally, and undo the checkbox on failure.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.BaseImageHandlerActivity;
import com.qualeto.android.controller.ReportDialogBuilder;
import com.qualeto.android.controller.manager.GroupChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.GroupChatObserver;
import com.qualeto.android.controller.task.BlockTask;
import com.qualeto.android.controller.task.ChatInfoEditTask;
import com.qualeto.android.controller.task.GroupChatInfoImageUploadTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.activities.CropImageActivity;
import com.qualeto.android.model.domain.BlockType;
import com.qualeto.android.model.domain.GroupChatResult;
import com.qualeto.android.model.domain.ImageSearchHotsType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HostHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.UserProfileManager;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;
import com.qualeto.android.view.ChatInfoItemImpactView;
import com.qualeto.android.view.ChatInfoItemSummaryView;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemTitleView;
import com.qualeto.android.view.GroupChatInfoHeader;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChatImpact;
import com.qualeto.mimi.model.domain.mobile.MobileGroupMemberStatus;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class GroupChatInfoMemberActivity extends BaseImageHandlerActivity {
	
	/**
	 * Passes the whole chat, so the header can be drawn before the server load finishes.
	 */
	public static void startFrom(Activity activity, MobileGroupChat chat) {
		Intent intent = new Intent(activity, GroupChatInfoMemberActivity.class);
		intent.putExtra("chat", chat);
		activity.startActivityForResult(intent, Constants.RequestCode.GROUP_CHAT_INFO_MEMBER_ACTIVITY);
	}
	/**
	 * Passes only the id, so the views stay unfilled until the manager delivers the loaded chat to
	 * the observer.
	 */
	public static void startFrom(Activity activity, String chatId) {
		Intent intent = new Intent(activity, GroupChatInfoMemberActivity.class);
		intent.putExtra("chatId", chatId);
		activity.startActivityForResult(intent, Constants.RequestCode.GROUP_CHAT_INFO_MEMBER_ACTIVITY);
	}
	
	private BlockTask blockTask;
	private NotifyGroupChatTask notifyGroupChatTask;
	private LogoutGroupChatTask logoutGroupChatTask;
	private GroupChatInfoImageUploadTask imageUploadTask;
	private AlertDialog selectImageDialog;
	/**
	 * Current chat, replaced by the load, by child results and by uploads; every click handler and
	 * task reads whatever value it holds at that moment.
	 */
	private MobileGroupChat groupChat;
	/**
	 * Stays null until a load succeeds, and is handed to the header on each redraw.
	 */
	private MobileGroupChatImpact impact;
	private GroupChatManager groupChatManager;
	
	@Inject
	private DisplayMetrics displayMetrics;
	@Inject
	private UserService userService;
	
	@InjectView(R.id.header)
	private GroupChatInfoHeader headerView;
	@InjectView(R.id.notify)
	private ChatInfoItemCheckBox notifyCheckBox;
	@InjectView(R.id.invite)
	private ChatInfoItemTitleView inviteView;
	@InjectView(R.id.report)
	private ChatInfoItemTitleView reportView;
	@InjectView(R.id.block)
	private ChatInfoItemCheckBox blockCheckBox;
	@InjectView(R.id.button)
	private Button button;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.older_activity_group_chat_info_member);
		
		groupChatManager = ManagerCenter.getInstance().getGroupChatManager();
		// Registered before the load request below so the start and success callbacks reach this
		// screen; onDestroy removes it.
		groupChatManager.addObserver(groupChatObserver);
		
		Bundle intentExtras = getIntent().getExtras();
		String chatId = null;
		if (intentExtras.containsKey("chat")) {
			groupChat = (MobileGroupChat) getIntent().getSerializableExtra("chat");
			chatId = groupChat.getChatId();
			// First draw uses the passed chat with no impact; the load below redraws with the
			// server's impact.
			setupViews(groupChat, null);
		} else if (intentExtras.containsKey("chatId")) {
			chatId = getIntent().getStringExtra("chatId");
		}
		
		// With neither extra present, nothing is loaded and the views keep their layout defaults.
		if (chatId != null) {
			groupChatManager.loadGroupChat(chatId);
		}
	}
	
	/**
	 * The profile arrives through a callback, and all view updates happen inside it, so each call
	 * redraws header, listeners, checkboxes and button together. Owner callbacks are set only when
	 * the chat reports isOwner.
	 */
	private void setupViews(final MobileGroupChat groupChat, final MobileGroupChatImpact impact) {
		UserProfileManager.getInstance().getUserProfile(this, new UserProfileManager.Callback() {
			@Override
			public void onProfileReceived(MobileUserProfile profile) {
				headerView.setupViews(groupChat, impact, profile);
				
				if (groupChat.isOwner()) {
					headerView.setOnGroupChatInfoOwnerCallback(new GroupChatInfoHeader.OnGroupChatInfoOwnerCallback() {
						@Override
						public void onTopicClicked(ChatInfoItemSummaryView topicView) {
							ChatInfoTextEditActivity.startFrom(GroupChatInfoMemberActivity.this, ChatInfoEditTask.EditContentType.TYPE_NAME, groupChat, topicView.getSummaryText(), false);
						}
						@Override
						public void onDescriptionClicked(ChatInfoItemSummaryView descriptionView) {
							ChatInfoTextEditActivity.startFrom(GroupChatInfoMemberActivity.this, ChatInfoEditTask.EditContentType.TYPE_DESCRIPTION, groupChat, descriptionView.getSummaryText(), false);
						}
						@Override
						public void onPermissionClicked(ChatInfoItemSummaryView passwordView) {
							SetGroupChatPermissionActivity.startFrom(GroupChatInfoMemberActivity.this, groupChat);
						}
						@Override
						public void onAvatarClicked(ImageView avatarView) {
							getSelectImageDialog().show();
						}
					});
				}
				headerView.setOnGroupChatInfoMemberCallback(new GroupChatInfoHeader.OnGroupChatInfoMemberCallback() {
					@Override
					public void onImpactClicked(ChatInfoItemImpactView impactView) {
						// The impact page URL is built from the default host plus the chat id as
						// the cid query value.
						WebViewActivity.startWithUrl(GroupChatInfoMemberActivity.this, HostHelper.createDefaultUrl("app/chat/group/impact?cid=" + groupChat.getChatId()), false);
					}
				});
				
				notifyCheckBox.setChecked(BooleanUtils.isTrue(groupChat.getNotifyNewMessage()));
				
				// Owners have the report row hidden, and setLineMatch(true) moves to the invite
				// row; for members the report row gets it instead.
				if (groupChat.isOwner()) {
					reportView.setVisibility(View.GONE);
					inviteView.setLineMatch(true);
				} else {
					reportView.setVisibility(View.VISIBLE);
					reportView.setLineMatch(true);
					inviteView.setLineMatch(false);
				}
				blockCheckBox.setChecked(groupChat.isAllBlocked());
				
				// Same owner check as clickOnLogout, so the button text matches the dialog that
				// follows.
				button.setText(groupChat.isOwner() ? R.string.group_chat_info_disband : R.string.group_chat_info_logout);
			}
		}, true);
	}
	
	/**
	 * One task instance is reused. It sends the checkbox's current state as the wanted setting,
	 * and on failure the task flips the box back.
	 */
	public void clickOnToggleNotification(View view) {
		if (notifyGroupChatTask == null) {
			notifyGroupChatTask = new NotifyGroupChatTask(this);
		}
		notifyGroupChatTask.execute(groupChat.getChatId(), notifyCheckBox.isChecked());
	}
	
	/**
	 * Unchecking unblocks at once. Checking first resets the box to unchecked and asks for
	 * confirmation; confirm sets it checked and sends true, and cancel sends nothing.
	 */
	public void clickOnBlock(View view) {
		if (!blockCheckBox.isChecked()) {
			getBlockTask().execute(groupChat.getChatId(), BlockType.TYPE_ALL, blockCheckBox.isChecked());
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
			builder.setMessage(R.string.dialog_message_comfirm_block_all);
			builder.setNegativeButton(R.string.cancel, null);
			// Reset before the dialog so a dismissed or cancelled dialog leaves the box showing
			// the unblocked state.
			blockCheckBox.setChecked(false);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					blockCheckBox.setChecked(true);
					getBlockTask().execute(groupChat.getChatId(), BlockType.TYPE_ALL, blockCheckBox.isChecked());
				}
			});
			builder.show();
		}
	}
	
	public void clickOnInvite(View view) {
		GroupChatInfoInviteActivity.startFrom(this, groupChat);
	}
	
	public void clickOnReport(View view) {
		// Report goes to the "chat/report" endpoint with the chat id under the "cid" key.
		new ReportDialogBuilder(this, displayMetrics, eventManager).show("chat/report", "cid", groupChat.getChatId(), ReportDialogBuilder.Violation.CHAT);
	}
	
	public void clickOnSearchImage(View view) {
		SearchImageActivity.startFrom(this, ImageSearchHotsType.CHAT_ICON);
	}
	
	/**
	 * Owners see dissolve wording and members see logout wording; both confirm through the same
	 * quit task.
	 */
	public void clickOnLogout(View view) {
		AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
		builder.setMessage(groupChat.isOwner() ? R.string.dialog_message_dissolve_group_chat : R.string.dialog_message_logou_group_chat);
		builder.setNegativeButton(R.string.dialog_button_cancel_logout_group_chat, null);
		builder.setPositiveButton(groupChat.isOwner() ? R.string.dialog_button_confirm_dissolve_group_chat : R.string.dialog_button_confirm_logout_group_chat, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (logoutGroupChatTask == null) {
					logoutGroupChatTask = new LogoutGroupChatTask(GroupChatInfoMemberActivity.this);
				}
				logoutGroupChatTask.execute(groupChat.getChatId());
			}
		});
		builder.show();
	}
	
	/**
	 * Built once and reused. Item 0 opens the camera, 1 the album and 2 image search; any other
	 * index does nothing.
	 */
	private AlertDialog getSelectImageDialog() {
		if (selectImageDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_set_group_icon);
			builder.setItems(R.array.select_image_items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						clickOnCamera(null);
						break;
					case 1:
						clickOnAlbum(null);
						break;
					case 2:
						clickOnSearchImage(null);
						break;
					}
				}
			});
			
			selectImageDialog = builder.create();
		}
		
		return selectImageDialog;
	}
	
	@Override
	protected void handleImage(String path) {
		// A picked image goes to cropping, and the cropped path comes back under
		// CROP_IMAGE_ACTIVITY.
		CropImageActivity.start(GroupChatInfoMemberActivity.this, path);
	}
	
	@Override
	protected void onActivityResult(int requestCode, Intent data) {
		super.onActivityResult(requestCode, data);
		
		// These results return the updated chat under "chat". The header is redrawn at once with
		// the stored profile, then the full setupViews redraw runs, then the change is broadcast
		// to other screens.
		if (requestCode == Constants.RequestCode.CHAT_INFO_TEXT_EDIT_ACTIVITY
				|| requestCode == 16
				|| requestCode == 32) {
			groupChat = (MobileGroupChat) data.getSerializableExtra("chat");
			headerView.setupViews(groupChat, impact, userService.getUserSettings().getProfile());
			setupViews(groupChat, impact);
			
			sendBroadcast();
		} else if (requestCode == Constants.RequestCode.CROP_IMAGE_ACTIVITY
				|| requestCode == Constants.RequestCode.SEARCH_IMAGE_ACTIVITY) {
			if (imageUploadTask == null) {
				imageUploadTask = new GroupChatInfoImageUploadTask(this);
			}
			String path = data.getStringExtra("path");
			// Uploads the path extra for the current chat. Only a MobileGroupChat result replaces
			// the chat and is set as this screen's RESULT_OK data for the caller; this path sends
			// no broadcast.
			imageUploadTask.execute(groupChat.getChatId(), path, new GroupChatInfoImageUploadTask.UploadImageCallback() {
				@Override
				public void uploadImageSuccess(MobileChat resultChat) {
					if (resultChat instanceof MobileGroupChat) {
						groupChat = (MobileGroupChat) resultChat;
						headerView.setupViews(groupChat, impact, userService.getUserSettings().getProfile());
						setResult(RESULT_OK, new Intent().putExtra("chat", groupChat));
					}
				}
			});
		} else if (requestCode == Constants.RequestCode.SET_GROUP_CHAT_PERMISSION_ACTIVITY) {
			MobileGroupChat resultChat = (MobileGroupChat) data.getSerializableExtra("chat");
			// A missing chat extra keeps the current chat and skips the redraw.
			if (resultChat != null) {
				groupChat = resultChat;
				setupViews(groupChat, impact);
			}
		} else if (requestCode == Constants.RequestCode.USER_PROFILE_ACTIVITY) {
			// Copies the user's current organization from stored settings into the chat, then
			// redraws.
			groupChat.setOrganization(userService.getUserSettings().getProfile().getOrganization());
			setupViews(groupChat, impact);
		}
	}
	
	@Override
	protected void onDestroy() {
		groupChatManager.deleteObserver(groupChatObserver);
		super.onDestroy();
	}
	
	/**
	 * Local broadcast of UPDATE_GROUP_CHAT_ACTION carrying the current chat; sent after text
	 * edits, notification changes and quitting.
	 */
	private void sendBroadcast() {
		Intent intent = new Intent(Constants.Actions.UPDATE_GROUP_CHAT_ACTION);
		intent.putExtra("chat", groupChat);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Created once. On an exception or client error it flips the checkbox back and stores that
	 * reverted value with setAllBlocked. Example: confirm block, box is true, request fails, box
	 * and allBlocked both become false.
	 */
	private BlockTask getBlockTask() {
		if (blockTask == null) {
			blockTask = new BlockTask(this) {
				@Override
				protected void onOwnException(Exception e) throws RuntimeException {
					super.onOwnException(e);
					blockCheckBox.setChecked(!blockCheckBox.isChecked());
					groupChat.setAllBlocked(blockCheckBox.isChecked());
				}
				@Override
				protected void onClientError(int statusCode, int code, String errorMessage) {
					super.onClientError(statusCode, code, errorMessage);
					blockCheckBox.setChecked(!blockCheckBox.isChecked());
					groupChat.setAllBlocked(blockCheckBox.isChecked());
				}
			};
		}
		return blockTask;
	}
	
	/**
	 * Posts cid and notifyNewMessage to the "chat" endpoint and mirrors the result in the local
	 * preference set.
	 */
	private class NotifyGroupChatTask extends ProgressAsyncTask {
		private String chatId;
		private boolean notifyNewMessage;
		
		protected NotifyGroupChatTask(Activity activity) {
			super(activity);
		}
		
		/**
		 * Stores the arguments in fields first, because call() reads them when the task runs.
		 */
		public void execute(String chatId, boolean notifyNewMessage) {
			this.chatId = chatId;
			this.notifyNewMessage = notifyNewMessage;
			execute();
		}
		
		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("cid", chatId);
			httpParams.put("notifyNewMessage", notifyNewMessage);
			return httpHelper.post("chat", httpParams);
		}
		
		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
			// The set holds ids of chats with notifications off. Enabling removes the id and
			// disabling adds it, and the set is saved only if it changed. Example: disabling "a"
			// on an empty set adds it and saves {a}; disabling again adds nothing, so no save.
			Set<String> blockGroupChatIds = prefHelper.getPrivate(new TypeReference<Set<String>>() {}, "group_chat_notification", null);
			if (blockGroupChatIds == null) {
				blockGroupChatIds = new HashSet<String>();
			}
			boolean updateNotification = notifyNewMessage ? blockGroupChatIds.remove(chatId) : blockGroupChatIds.add(chatId);
			if (updateNotification) {
				prefHelper.savePrivate(blockGroupChatIds, "group_chat_notification");
			}
			
			// The local chat is updated only after the server accepts, then broadcast.
			groupChat.setNotifyNewMessage(notifyNewMessage);
			sendBroadcast();
		}
		
		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
			// Undoes the user's toggle so the box matches the server state.
			notifyCheckBox.setChecked(!notifyCheckBox.isChecked());
		}
		
		@Override
		protected void onClientError(int statusCode, int code, String errorMessage) {
			// The toggle is undone first; a non-blank server message is shown, otherwise the base
			// class handles the error.
			notifyCheckBox.setChecked(!notifyCheckBox.isChecked());
			if (StringUtils.isNotBlank(errorMessage)) {
				contextToast.show(errorMessage, Toast.LENGTH_SHORT);
			} else {
				super.onClientError(statusCode, code, errorMessage);
			}
		}
	}
	
	/**
	 * Posts to "chat/group/quit" for both members leaving and owners disbanding, then clears local
	 * traces and closes the screen.
	 */
	private class LogoutGroupChatTask extends ProgressAsyncTask {
		private String chatId;
		@Inject
		private FileHelper fileHelper;
		
		protected LogoutGroupChatTask(Activity activity) {
			super(activity);
		}
		
		public void execute(String chatId) {
			this.chatId = chatId;
			execute();
		}
		
		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("cid", chatId);
			return httpHelper.post("chat/group/quit", httpParams);
		}
		
		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
			//删掉本地通知
			Set<String> blockGroupChatIds = prefHelper.getPrivate(new TypeReference<Set<String>>() {}, "group_chat_notification", null);
			// A null set means nothing was stored, so there is nothing to remove.
			if (blockGroupChatIds != null && blockGroupChatIds.remove(chatId)) {
				prefHelper.savePrivate(blockGroupChatIds, "group_chat_notification");
			}
			
			//更新群状态
			groupChat.setStatus(groupChat.isOwner() ? MobileGroupMemberStatus.DISMISSED : MobileGroupMemberStatus.QUITED);
			
			//删掉聊天列表
			ManagerCenter.getInstance().getChatManager().removeChatSessionByChatId(groupChat.getChatId());
			
			//发送广播
			sendBroadcast();
			
			//处理群主退出逻辑
			if (groupChat.isOwner()) {
				// Owner only: reads the private int "quota", adds one and writes it back off the
				// main thread; any failure is only logged.
				new Thread(){
					@Override
					public void run() {
						try {
							int quota = fileHelper.readPrivate("quota", int.class);
							fileHelper.writePrivate("quota", ++quota);
						} catch(Exception e) {
							logger.error(e.toString(), e);
						}
					}
				}.start();
				groupChatManager.cachePostMessageAsGroupOwner(chatId, true);
			}
			
			// Runs after preferences, status, session list and broadcast are updated, so listeners
			// see the final state before the screen closes.
			GroupChatInfoMemberActivity.this.finish();
		}
		
		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			// The failure toast follows the same owner check as the confirm dialog.
			if (groupChat.isOwner()) {
				contextToast.show(R.string.toast_dissolve_group_chat_failed, Toast.LENGTH_SHORT);
			} else {
				contextToast.show(R.string.toast_logout_group_chat_failed, Toast.LENGTH_SHORT);
			}
		}
		
		@Override
		protected void onClientError(int statusCode, int code, String errorMessage) {
			// Shows a non-blank server message; a blank one falls back to the base class handling.
			if (StringUtils.isNotBlank(errorMessage)) {
				contextToast.show(errorMessage, Toast.LENGTH_SHORT);
			} else {
				super.onClientError(statusCode, code, errorMessage);
			}
		}
	}
	
	/**
	 * Receives the manager's load events. Start shows the progress spinner, success stores chat
	 * and impact and redraws, and error hides the spinner and shows a message.
	 */
	private GroupChatObserver groupChatObserver = new GroupChatObserver() {
		@Override
		protected void onLoadGroupChatStart(GroupChatResult chatResult) {
			setProgressBarIndeterminateVisibility(true);
		}
		@Override
		protected void onLoadGroupChatSuccess(GroupChatResult chatResult) {
			setProgressBarIndeterminateVisibility(false);
			groupChat = (MobileGroupChat) chatResult.getData();
			impact = chatResult.getImpact();
			setupViews(groupChat, impact);
		}
		@Override
		protected void onLoadGroupChatError(GroupChatResult result) {
			setProgressBarIndeterminateVisibility(false);
			String errorMessage = result.getErrMsg();
			// An empty or null server message falls back to the generic load-failed toast.
			if (!StringUtils.isEmpty(errorMessage)) {
				contextToast.show(errorMessage, Toast.LENGTH_SHORT);
			} else {
				contextToast.show(R.string.toast_load_failed, Toast.LENGTH_SHORT);
			}
		}
	};
	
}
