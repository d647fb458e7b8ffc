/*
 * Turns MQTT push payloads delivered as a broadcast into app actions. handleReceive checks the
 * action and extracts the byte payload, and parseData reads it as JSON, reports any TRACK_ID, maps
 * TYPE to a PushType and dispatches on it. Some types go straight to the chat manager or start
 * background tasks; the others either refresh unread counts while the app runs or post a system
 * notification whose intent is chosen per type. The four chat-message types go to
 * handleChatMessageNotification, which resolves the chat id and type and then refreshes the open
 * chat, reloads its preview, or hands a notification to the chat manager.
 */
package com.qualeto.android.receiver;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.NotificationHelper;
import com.qualeto.android.mimi.ui.activities.DialogActivity;
import com.qualeto.android.controller.activity.GroupChatActivity;
import com.qualeto.android.controller.activity.GroupChatInfoGuestActivity;
import com.qualeto.android.controller.activity.NavigationActivity;
import com.qualeto.android.controller.activity.SecretActivity;
import com.qualeto.android.controller.activity.SingleChatActivity;
import com.qualeto.android.controller.activity.SysNotificationActivity;
import com.qualeto.android.controller.manager.ChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.controller.task.GetSummonsInfoTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ChatType;
import com.qualeto.android.model.domain.PushNotification;
import com.qualeto.android.model.domain.PushType;
import com.qualeto.android.model.helper.NotificationCountHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.PushReportService;
import com.qualeto.android.model.service.UnreadNotificationService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileAnonymousLetterChat;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileFriendImpressionChat;
import com.qualeto.mimi.model.domain.mobile.MobileFriendRegChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupMemberStatus;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyChat;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.receiver.RoboBroadcastReceiver;

public class MessageReceiver extends RoboBroadcastReceiver {

	private static final Logger logger = LoggerFactory.getLogger(MessageReceiver.class);

	@Inject
	private PushReportService pushReportService;
	@Inject
	private UnreadNotificationService unreadNotificationService;
	@Inject
	private NotificationHelper notificationHelper;
	@Inject
	private NotificationCountHelper notificationCountHelper;
	@Inject
	private UserService userService;
	@Inject
	private PreferencesHelper prefHelper;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		// Only the push-received action is handled; any other action is logged and dropped before
		// any service is touched.
		if (!Constants.Actions.PUSH_MSG_RECEIVED_ACTION.equals(intent.getAction())) {
			logger.warn("Ignore unexpected intent action: " + intent.getAction());
			return;
		}

		// Runs for every accepted broadcast before the payload is read, so it also runs when the
		// payload extra turns out to be absent.
		userService.checkAuthentication(false);

		byte[] payload = intent.getByteArrayExtra(PushService.MQTT_MSG_RECEIVED_MSG);
		if (payload == null)
			return;

		// Decoded with the platform default charset.
		String dataStr = new String(payload);
		// Any exception from parsing or dispatch, such as a missing required key or an unknown
		// CHAT_TYPE, is caught here and only logged, so a bad payload does not escape the
		// receiver.
		try {
			parseData(context, dataStr);
		} catch (Exception e) {
			logger.warn("Received unknown data string: " + dataStr + ". Reason: " + e.getMessage());
		}
	}

	private void parseData(Context context, String dataStr) throws Exception {
		JSONObject data = new JSONObject(dataStr);

		// TRACK_ID is optional; when present, delivery is reported before the type is checked, so
		// unsupported types are reported too.
		if (data.has("TRACK_ID")) {
			pushReportService.received(data.getString("TRACK_ID"));
		}

		// TYPE is mandatory: getString throws a JSONException when it is absent, which ends
		// parsing and lands in the log in handleReceive.
		String typeStr = data.getString("TYPE");

		PushType type;
		// An unknown type name is not fatal; it maps to UNSUPPORTED, which later falls through to
		// the generic DialogActivity notification and is posted even while the app runs.
		try {
			type = PushType.valueOf(typeStr);
		} catch (IllegalArgumentException e) {
			logger.warn("Unsupported push type: " + typeStr);
			type = PushType.UNSUPPORTED;
		}

		if (type == PushType.SMU) {
			// SMU needs CID and CNT, with CNT read as an int; a missing key throws and the push is
			// only logged.
			ManagerCenter.getInstance().getChatManager().notifyOnReceivedSummons(data.getString("CID"), data.getInt("CNT"));
		} else if (type == PushType.SM) {
			new GetSummonsInfoTask(context, data.getString("MID")).execute();
		} else if (type == PushType.CHAT_MESSAGE_LIKE) {
			ManagerCenter.getInstance().getChatManager().notifyOnReceivedMessageLiked(data.getString("CID"), data.getString("MID"), data.getLong("LIKE_COUNT"));
		} else if (type == PushType.RECONNECTION) {
			new GetPushConfTask(context).execute();
		} else if (type == PushType.OTHER_LOGIN) {
			// With the app running, the session is ended at once with a toast; otherwise a
			// notification opens NavigationActivity with the authenticationInvalid extra set.
			if (Utils.isAppRunning(context)) {
				Utils.logout();
				ContextToast.show(MainApplication.getContext(), R.string.toast_authentication_invalid, Toast.LENGTH_LONG);
			} else {
				Intent notifyIntent = new Intent(MainApplication.getContext(), NavigationActivity.class);
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				notifyIntent.putExtra("authenticationInvalid", true);
				// The current time cast to int keeps only its low 32 bits, so the id changes every
				// millisecond but can be negative.
				notificationHelper.notifyCommon(context, notifyIntent, data.getString("MESSAGE"), (int) System.currentTimeMillis());
			}
		} else if (type != PushType.CONVERSATION_MESSAGE && type != PushType.CONVERSATION_MESSAGE_READ && type != PushType.NEW_FRIEND
				&& type != PushType.NEARBY_KNOCK) {
			// Every type except the four chat-message types ends up in this branch; those four go
			// to handleChatMessageNotification at the end.
			if (type == PushType.INPUTTING) {
				String chatId = data.getString("CHAT_ID");
				ManagerCenter.getInstance().getChatManager().notifyInputting(chatId);
			} else if (type == PushType.SECRET_NEW && Utils.isAppRunning(context)) {
				unreadNotificationService.execute();
			} else if ((type != PushType.SECRET_NEW || isPushSettingEnabled("secret_created_settings"))
					&& ((type != PushType.COMMENT_NEW && type != PushType.COMMENT_REPLIED && type != PushType.COMMENT_LIKE) || isPushSettingEnabled("secret_updated_settings"))) {
				// Reaching here needs the master switch plus secret_created_settings for
				// SECRET_NEW, or secret_updated_settings for the three comment types; every other
				// type passes with no preference check at all, and a disabled setting drops the
				// push silently.
				if (type == PushType.GROUP_CHAT_MEMBER_COUNT) {
					Intent intent = new Intent();
					intent.setAction(Constants.Actions.UPDATE_GROUP_CHAT_MEMBER_COUNT_ACTION);
					intent.putExtra("chatId", data.getString("CID"));
					// CNT is read here as a string and parsed, so a non-numeric value throws
					// NumberFormatException and is only logged.
					intent.putExtra("groupChatMemberCount", Integer.parseInt(data.getString("CNT")));
					// Member-count changes go out as a local broadcast only; no notification is
					// shown for them.
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				} else {
					// mixedId is what the count helper keys on: secret pushes use the secret id,
					// system notifications their own id, and the other types their PushType
					// ordinal, so every push of such a type shares one key.
					String mixedId;
					Intent notifyIntent;
					if (type == PushType.SECRET_NEW || type == PushType.SECRET_LIKE || type == PushType.COMMENT_NEW || type == PushType.COMMENT_REPLIED
							|| type == PushType.COMMENT_LIKE || type == PushType.RECOMMENDATION) {
						mixedId = data.getString("SECRET_ID");
						// The last argument is true only for new comments and replies, not for
						// likes or recommendations.
						notifyIntent = SecretActivity.createIntent(context, mixedId, null, type == PushType.COMMENT_NEW || type == PushType.COMMENT_REPLIED);
						// A unique action makes each intent distinct under Intent.filterEquals,
						// which compares actions but ignores extras.
						notifyIntent.setAction(String.valueOf(System.currentTimeMillis()));
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else if (type == PushType.SECRET_NEW_SMALL_CIRCLE) {
						// Unlike the other branches, no flags are added to this intent or to the
						// UNLOCK one.
						notifyIntent = NavigationActivity.createIntent(context, 2);
						mixedId = String.valueOf(PushType.SECRET_NEW_SMALL_CIRCLE.ordinal());
					} else if (type == PushType.UNLOCK) {
						notifyIntent = NavigationActivity.createIntent(context, 1);
						mixedId = String.valueOf(PushType.UNLOCK.ordinal());
					} else if (type == PushType.SYS_NOTIFICATION) {
						mixedId = data.getString("SYS_NOTIFICATION_ID");
						notifyIntent = new Intent(context, SysNotificationActivity.class);
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					} else if (type == PushType.FRIEND_GROUP_CHAT_NEW || type == PushType.FRIEND_JOIN_GROUP_CHAT) {
						String chatId = data.getString("CHAT_ID");
						notifyIntent = GroupChatInfoGuestActivity.createIntent(context, chatId);
						mixedId = String.valueOf(type.ordinal());
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					} else if (type == PushType.GROUP_CHAT_MEMBER_NEW) {
						String chatId = data.getString("CHAT_ID");
						mixedId = String.valueOf(PushType.GROUP_CHAT_MEMBER_NEW.ordinal());
						notifyIntent = GroupChatActivity.createIntent(context, new MobileGroupChat(chatId));
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					} else {
						// Fallback for every remaining type, UNSUPPORTED included: a
						// DialogActivity with the type extra set to 1.
						notifyIntent = new Intent(context, DialogActivity.class);
						notifyIntent.putExtra("type", 1);
						notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						mixedId = String.valueOf(PushType.UNSUPPORTED.ordinal());
					}

					// A running app gets only an unread-count refresh, except for UNSUPPORTED,
					// which always notifies; for example, SECRET_LIKE refreshes counts while the
					// app runs but posts a notification when it does not.
					if (Utils.isAppRunning(context) && type != PushType.UNSUPPORTED) {
						unreadNotificationService.execute();
					} else {
						int notificationId = (int) System.currentTimeMillis();
						notifyIntent.putExtra("notificationId", notificationId);
						notifyIntent.putExtra("pushTypeName", type.name());
						// The count helper is updated before posting; if MESSAGE is missing,
						// getString throws on the next line after this update has already
						// happened.
						notificationCountHelper.checkAndUpdateNotification(type.name(), mixedId, notificationId);
						notificationHelper.notifyCommon(context, notifyIntent, data.getString("MESSAGE"), notificationId);
					}
				}
			}
		} else {
			handleChatMessageNotification(context, data, type);
		}
	}

	/**
	 * Both the global enable_push_notify_settings and the given key must be true; each defaults to
	 * true when nothing is stored.
	 */
	private boolean isPushSettingEnabled(String sharedPrefKey) {
		return prefHelper.getPrivate(boolean.class, "enable_push_notify_settings", true) && prefHelper.getPrivate(boolean.class, sharedPrefKey, true);
	}

	/**
	 * Builds a minimal chat object carrying just the id, with the other fields null or fixed
	 * defaults, so an intent to the right screen can be made; a null or unlisted ChatType returns
	 * null.
	 */
	private MobileChat getAtomChat(String chatId, ChatType type) {
		MobileChat chat = null;
		if (type == ChatType.SECRET) {
			chat = new MobileSecretChat(chatId, null, null, null, null, false);
		} else if (type == ChatType.ANONYMOUS_LETTER) {
			chat = new MobileAnonymousLetterChat(chatId, false);
		} else if (type == ChatType.GROUP_SINGLE) {
			chat = new MobileGroupSingleChat(chatId, null);
		} else if (type == ChatType.GROUP) {
			chat = new MobileGroupChat(chatId, null, null, null, null, null, false, false, 0, 0, null, MobileGroupMemberStatus.JOINED, null, 0, false, false, new Date(),
					null, null, 0, null, false, false, false, null);
		} else if (type == ChatType.NEARBY) {
			chat = new MobileNearbyChat(chatId, null, true, true, false);
		} else if (type == ChatType.FRIEND_REG) {
			chat = new MobileFriendRegChat(chatId, true);
		} else if (type == ChatType.FRIEND_IMPRESSION) {
			chat = new MobileFriendImpressionChat(chatId, false);
		}
		return chat;
	}

	private void handleChatMessageNotification(Context context, JSONObject data, PushType pushType) throws Exception {
		String chatId;
		// The chat id is looked up under CID, then CHAT_ID, then CONVERSATION_ID; with none
		// present the push is dropped without any update.
		if (data.has("CID"))
			chatId = data.getString("CID");
		else if (data.has("CHAT_ID"))
			chatId = data.getString("CHAT_ID");
		else if (data.has("CONVERSATION_ID"))
			chatId = data.getString("CONVERSATION_ID");
		else
			return;

		boolean notify = true;
		// NOTIFY defaults to true; when false, the preview is still reloaded but without a
		// PushNotification.
		if (data.has("NOTIFY"))
			notify = data.getBoolean("NOTIFY");

		ChatType chatType = null;
		// CHAT_TYPE must be a valid ChatType name or valueOf throws and the push is abandoned;
		// NEARBY_KNOCK without it counts as nearby, and other types leave chatType null.
		if (data.has("CHAT_TYPE"))
			chatType = ChatType.valueOf(data.getString("CHAT_TYPE"));
		else if (pushType == PushType.NEARBY_KNOCK)
			chatType = ChatType.NEARBY;

		ChatManager chatManager = ManagerCenter.getInstance().getChatManager();
		if (pushType == PushType.CONVERSATION_MESSAGE_READ) {
			// 消息已被阅读的标识，不进行消息提醒，只更新会话状态
			// 如果用户当前不在此会话，则从推送重新加载会话预览
			ActivityManager.RunningTaskInfo taskInfo = Utils.getRunningTaskInfo(context);
			// When task info is unavailable, the code falls through to reloading the preview.
			if (taskInfo != null) {
				String topActivityName = taskInfo.topActivity.getClassName();
				// Only when a single or group chat screen is on top and showing this same chat is
				// the open chat refreshed instead of the preview.
				if ((SingleChatActivity.class.getName().equals(topActivityName) || GroupChatActivity.class.getName().equals(topActivityName))
						&& StringUtils.equals(chatId, chatManager.getActiveChatId())) {
					chatManager.notifyOnReceivedMsg(chatId);
					return;
				}
			}
			chatManager.loadChatPreviewFromPush(null, chatId, null);
		} else {
			// Listeners are notified for every non-read push, whether or not a notification
			// follows.
			chatManager.notifyOnReceivedMsg(chatId);
			if (!Utils.isAppRunning(context)) {
				MobileChat chat = getAtomChat(chatId, chatType);

				Intent notifyIntent = null;
				// A chat that is neither single nor group, including the null returned for an
				// unknown type, opens NavigationActivity.
				if (chat instanceof MobileSingleChat) {
					notifyIntent = SingleChatActivity.createIntent(context, (MobileSingleChat) chat, true, false, true);
				} else if (chat instanceof MobileGroupChat) {
					notifyIntent = GroupChatActivity.createIntent(context, (MobileGroupChat) chat);
				} else {
					notifyIntent = new Intent(context, NavigationActivity.class);
				}

				// A unique action keeps this intent distinct from earlier ones under
				// Intent.filterEquals.
				notifyIntent.setAction(String.valueOf(System.currentTimeMillis()));
				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

				int notificationId = (int) System.currentTimeMillis();
				notifyIntent.putExtra("notificationId", notificationId);
				notifyIntent.putExtra("pushTypeName", pushType.name());

				// Nothing is posted here; the notification goes to the chat manager together with
				// the preview load, or null is passed when NOTIFY is false.
				chatManager.loadChatPreviewFromPush(notify ? new PushNotification(data.getString("MESSAGE"), notificationId, chatId, pushType, notifyIntent) : null, chatId,
						pushType);
			} else {
				ActivityManager.RunningTaskInfo taskInfo = Utils.getRunningTaskInfo(context);
				if (taskInfo != null) {
					String topActivityName = taskInfo.topActivity.getClassName();
					// While the app runs, the preview is reloaded unless the user is already
					// viewing this chat; with null task info nothing is reloaded, unlike the
					// read-receipt path.
					if (!SingleChatActivity.class.getName().equals(topActivityName) && !GroupChatActivity.class.getName().equals(topActivityName)
							|| !StringUtils.equals(chatId, chatManager.getActiveChatId())) {
						chatManager.loadChatPreviewFromPush(null, chatId, pushType);
					}
				}
			}
		}
	}
}
