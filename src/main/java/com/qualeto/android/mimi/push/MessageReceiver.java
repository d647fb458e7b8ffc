/*
 * Handles push-message broadcasts. Under a short wake lock it decodes the byte payload as a JSON
 * object, reads its TRACK_ID and TYPE, and routes each push type to a handler. Some types update
 * state directly: the profile flag, summons counts, likes, typing events, retractions and group
 * member counts. Chat types go to dispatchChatPush, and most of the rest become a notification
 * whose tap target depends on the type. The push report manager records each push as not shown on
 * arrival, and records it again as shown when a notification is raised.
 */
package com.qualeto.android.mimi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ChatMessageManager;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.NetworkStats;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.NotificationCountStore;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.task.CallMemberSummonsRequest;
import com.qualeto.android.mimi.task.PushSyncRequest;
import com.qualeto.android.mimi.util.AppConstants;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.mimi.models.entities.chat.ChatType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.push.PushType;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.DialogActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatActivity;
import com.qualeto.android.mimi.ui.activities.secret.CircleFeedsActivity;
import com.qualeto.android.mimi.ui.activities.secret.CommentDetailActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.mimi.ui.activities.sysnotify.SysNotificationActivity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(MessageReceiver.class);
    /**
     * Created on the first acquire and reused by later broadcasts handled by this instance. A
     * partial lock keeps the CPU running while the screen may stay off.
     */
    private PowerManager.WakeLock wakeLock;
    private PushReportManager    pushReportManager;
    private NotificationCountStore notificationCountStore;
    private PreferenceStore settings;

    /**
     * A category counts as enabled only when both the global push switch and its own item are
     * true. A setting that was never saved reads as true, so by default every category is shown.
     * Relies on settings, which onReceive assigns.
     */
    private boolean isNotifyEnabled(String itemName){
        return settings.getUserValue(boolean.class,"enable_push_notify_settings",true)
                &&settings.getUserValue(boolean.class,itemName,true);
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        // Read fresh on each broadcast. isNotifyEnabled and dispatchPushData use these fields, so
        // they must be assigned before dispatching.
        pushReportManager =AppModels.getInstance().getPushManager();
        notificationCountStore =AppModels.getInstance().getNotificationCountStore();
        settings=AppModels.getInstance().getPreferenceStore();
		if (AppConstants.Actions.pushMsgRecvdAction.equals(intent.getAction())) {
			acquireWakeLock(context);
			byte[] msg = intent.getByteArrayExtra(PushService.MESSAGE_EXTRA);
			if (msg != null) {
				// Decoded with the platform default charset.
				String msgText = new String(msg);
				try {
					dispatchPushData(context, msgText);
				}
				catch (Exception e) {
					logger.warn("Received unknown data string: " + msgText + ". Reason: " + e.getMessage());
				}
				// Counted by byte length after dispatch, whether or not the dispatch succeeded.
				NetworkStats.getInstance().recordPush(msg.length);
			}
			// Release wake lock at last.
			releaseWakeLock();
		}
		else {
			logger.warn("Ignore unexpected intent action: " + intent.getAction());
		}
	}

	private void acquireWakeLock(Context context) {
		logger.info("acquire wakelock");
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MessageReceiver.class.getName());
		}
		try {
			// The 6000 ms timeout lets the lock lapse on its own if the release is never reached.
			// A failure to acquire is only logged, and processing goes on without the lock.
			wakeLock.acquire(6000);
		}
		catch (Exception e) {
			logger.error("acquire wakelock failed, " + e);
		}
	}

	private void releaseWakeLock() {
		logger.info("release wakelock");
		// isHeld is checked because the timed lock may already have lapsed, or the acquire may
		// have failed. Releasing an unheld lock throws.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private void dispatchPushData(Context context, String dataStr) throws JSONException {
		JSONObject obj = new JSONObject(dataStr);
		String trackId = obj.getString("TRACK_ID");
		String msgType = obj.getString("TYPE");
		// Logged as received but not yet shown. Branches that raise a notification record the same
		// trackId again with true.
		pushReportManager.recordReport(trackId, false);
		boolean isForegroundAlive = MainApplication.isInForeground();
		PushType pushType;
		// An unknown TYPE name does not abort the push. It becomes UNSUPPORTED and falls through
		// to the last else, which shows a generic dialog notification.
		try {
			pushType = PushType.valueOf(msgType);
		}
		catch (IllegalArgumentException e) {
			logger.warn("Unsupported push type: " + msgType);
			pushType = PushType.UNSUPPORTED;
		}

		// Branch order matters here. The two settings checks further down swallow a secret or
		// comment push only when its category is off. When it is on, the push falls through to the
		// notification branch at the end.
		if (pushType == PushType.USER_PROFILE_UPDATED) {
            settings.saveUserValue(true, "update_profile");
		}  else if (pushType == PushType.SMU) {
			String cid = obj.getString("CID");
			int count = obj.getInt("CNT");
			HandlerRegistry.getInstance().getChatMessageManager().notifyReceivedSummons(cid, count);
		} else if (pushType == PushType.SM) {
			boolean isDetail = obj.getBoolean("DETAIL");
			String messageId = obj.getString("MID");
			new CallMemberSummonsRequest(context,messageId,isDetail).execute();
		} else if (pushType == PushType.CHAT_MESSAGE_LIKE) {
			HandlerRegistry.getInstance().getChatMessageManager().updateLikeCount(obj.getString("CID"), obj.getString("MID"), obj.getLong("LIKE_COUNT"));
		} else if (pushType == PushType.RECONNECTION) {

			new PushSyncRequest(context).execute();
		} else if (pushType == PushType.OTHER_LOGIN) {
			// When the app is not in the foreground, the session is dropped at once and a toast is
			// shown. Otherwise the push is recorded as shown, and a notification is raised that
			// opens NavigationActivity with authenticationInvalid set.
			if (!isForegroundAlive) {
				// run in background
				//! deauth
				AppUtils.logoutAndNavigate();
				ToastHelper.showResText(MainApplication.getInstance(), R.string.toast_authentication_invalid, Toast.LENGTH_LONG);
			} else {
				pushReportManager.recordReport(trackId, true);
				Intent dstIntent = new Intent(MainApplication.getInstance(), NavigationActivity.class);
				dstIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				dstIntent.putExtra("authenticationInvalid", true);
				dstIntent.putExtra("trackId", trackId);
				AppModels.getInstance().getChatNotifier().notifyChat(context, dstIntent, obj.getString("MESSAGE"),
					(int) System.currentTimeMillis());
			}
		} else if(pushType == PushType.NEW_FRIEND || pushType == PushType.CONVERSATION_MESSAGE ||
                  pushType == PushType.CONVERSATION_MESSAGE_READ || pushType == PushType.NEARBY_KNOCK){
			dispatchChatPush(context,obj,pushType,trackId);
		} else if (pushType == PushType.INPUTTING) {
			// This type carries its chat id under CHAT_ID, unlike the CID used by the neighbouring
			// types.
			String chatId = obj.getString("CHAT_ID");
			HandlerRegistry.getInstance().getChatMessageManager().postInputtingEvent(chatId);
		}  else if (pushType== PushType.MESSAGE_SYS_RETRACTION){
			String chatId=obj.getString("CID");
			String messageId=obj.getString("MID");
			// retractMessages takes a set, so the single MID is wrapped in a one-element set.
			Set<String> retractionMessage=new HashSet<String>();
			retractionMessage.add(messageId);
			AppModels.getInstance().getMessageCache().retractMessages(chatId,retractionMessage);
		} else if (pushType==PushType.NEW_FRIEND_SECRET && !isNotifyEnabled("secret_created_settings")){
			// notification disabled by user settings
		} else if ((pushType==PushType.COMMENT_NEW || pushType==PushType.COMMENT_REPLIED || pushType==PushType.COMMENT_LIKE) && !isNotifyEnabled("secret_updated_settings")){
			// notification disabled by user settings
        } else if (pushType == PushType.GROUP_CHAT_MEMBER_COUNT) {
			Intent updateGroupChatMemberIntent=new Intent();
			updateGroupChatMemberIntent.setAction(AppConstants.Actions.updateGroupChatMemberCountAction);
			updateGroupChatMemberIntent.putExtra("chatId", obj.getString("CID"));
			// CNT is read as a string here and then parsed. A non-numeric value throws
			// NumberFormatException, which onReceive catches.
			updateGroupChatMemberIntent.putExtra("groupChatMemberCount", Integer.parseInt(obj.getString("CNT")));
			LocalBroadcastManager.getInstance(context).sendBroadcast(updateGroupChatMemberIntent);
		} else {
			// Every remaining type gets a tap target and a pushId that keys the notification
			// count. This includes UNSUPPORTED and secret or comment pushes whose category is
			// enabled. Types without an id of their own use their enum ordinal as a string, so all
			// their pushes share one key.
			Intent dstIntent=null;
			String  pushId;
			if (pushType==PushType.NEW_FRIEND_SECRET || pushType==PushType.NEW_ORGANIZATION_SECRET
					||pushType==PushType.NEW_CROWD_SECRET ||pushType==PushType.SECRET_LIKE
					||pushType==PushType.COMMENT_NEW ||pushType==PushType.COMMENT_LIKE || pushType==PushType.RECOMMENDATION) {
				pushId=obj.getString("SECRET_ID");
				// The last argument is true only for COMMENT_NEW.
				dstIntent=SecretActivity.buildIntent(context,pushId,FeedType.ALL,pushType==PushType.COMMENT_NEW);
				// Intent.filterEquals ignores extras, so a time-based action makes each push's
				// intent distinct from earlier ones that would otherwise compare equal.
				dstIntent.setAction(String.valueOf(System.currentTimeMillis()));
				dstIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if(pushType==PushType.COMMENT_REPLIED){
                pushId=obj.getString("SECRET_ID");
                String commentId=obj.getString("COMMENT_ID");
				dstIntent=CommentDetailActivity.createIntent(context,pushId,commentId,FeedType.ALL);
				dstIntent.setAction(String.valueOf(System.currentTimeMillis()));
				dstIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if(pushType==PushType.SECRET_NEW_SMALL_CIRCLE){
				dstIntent=NavigationActivity.createIntent(context, 2);
				pushId = String.valueOf(PushType.SECRET_NEW_SMALL_CIRCLE.ordinal());
			} else if (pushType == PushType.UNLOCK) {
				dstIntent = NavigationActivity.createIntent(context, 1);
				pushId = String.valueOf(PushType.UNLOCK.ordinal());
            } else if(pushType==PushType.SYS_NOTIFICATION){
                pushId=obj.getString("SYS_NOTIFICATION_ID");
                dstIntent=new Intent(context,SysNotificationActivity.class);
                dstIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if(pushType==PushType.GROUP_CHAT_MEMBER_NEW){
				String chatId=obj.getString("CHAT_ID");
				pushId = String.valueOf(PushType.GROUP_CHAT_MEMBER_NEW.ordinal());
				dstIntent=GroupChatActivity.createIntent(context,chatId);
				dstIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else if (PushType.CIRCLE_STATUS_CHANGE == pushType) {
				pushId = obj.getString("CIRCLE_ID");

		        OrganizationV2 internalCircle = AppModels.getInstance().getUserService().getAppOrganization();
				// When the changed circle is the app organization, nothing is flagged; any other
				// circle sets update_profile. Either way, the target screen opens on the app
				// organization.
				if (internalCircle != null && org.apache.commons.lang.StringUtils.equals(pushId, internalCircle.getId())) {

				}else{
                    settings.saveUserValue(true, "update_profile");
				}
                dstIntent=CircleFeedsActivity.createIntent(context,FeedType.CIRCLE,AppModels.getInstance().getUserService().getAppOrganization());
				dstIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
				dstIntent = new Intent(context, DialogActivity.class);
				dstIntent.putExtra("type", 1);
				dstIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pushId = String.valueOf(PushType.UNSUPPORTED.ordinal());
			}
			// UNSUPPORTED pushes raise a notification even in the background. Other types raise
			// one only when the foreground flag is true. Otherwise they just refresh the
			// unread-count poller and are never recorded as shown.
			if (isForegroundAlive || pushType == PushType.UNSUPPORTED) {
				// Casting the millisecond time to int keeps only its low 32 bits, so the id may be
				// negative. The same value goes into the intent extra, the count store and the
				// notification, which keeps the three linked.
				int notificationId = (int) System.currentTimeMillis();
				dstIntent.putExtra("trackId", trackId);
				dstIntent.putExtra("notificationId", notificationId);
				dstIntent.putExtra("pushTypeName", pushType.name());
				notificationCountStore.updateCount( pushType.name(), pushId,notificationId);

				pushReportManager.recordReport(trackId, true);
                AppModels.getInstance().getChatNotifier().notifyChat(context, dstIntent, obj.getString("MESSAGE"), notificationId);
			} else {
				AppModels.getInstance().getUnreadCountPoller().refresh();
			}
		}
	}

	private void dispatchChatPush(Context context, JSONObject data, PushType pushType, String trackId)
		throws JSONException {
		String chatId;
		// The chat id comes from the first key present, in the order CID, CHAT_ID,
		// CONVERSATION_ID. A push with none of these keys is dropped silently.
		if (data.has("CID")) {
			chatId = data.getString("CID");
		} else if (data.has("CHAT_ID")) {
			chatId = data.getString("CHAT_ID");
		} else if (data.has("CONVERSATION_ID")) {
			chatId = data.getString("CONVERSATION_ID");
		} else {
			return;
		}
		boolean hint = true;
		// NOTIFY is optional and defaults to true, so the hint is shown unless the push turns it
		// off.
		if (data.has("NOTIFY")) {
			hint = data.getBoolean("NOTIFY");
		}

		ChatType chatType = null;
		if (data.has("CHAT_TYPE")) {
			// An unknown CHAT_TYPE name throws IllegalArgumentException, which reaches the catch
			// in onReceive. Without CHAT_TYPE, only NEARBY_KNOCK gets a type; other pushes pass
			// null.
			chatType = ChatType.valueOf(data.getString("CHAT_TYPE"));
		}else if(pushType==PushType.NEARBY_KNOCK) {
			chatType = ChatType.NEARBY;
		}

		ChatMessageManager chatMessageManager = HandlerRegistry.getInstance().getChatMessageManager();

		// A read receipt only resets the chat timer and shows nothing to the user.
		if (pushType == PushType.CONVERSATION_MESSAGE_READ) {
			chatMessageManager.resetChatTimer(chatId);
		} else {
			chatMessageManager.showPushNotification(pushType, chatId, data.getString("MESSAGE"),chatType, hint, trackId);
			// An open chat screen of the older generation reloads its messages, as its own receiver had it.
			ManagerCenter.getInstance().getChatManager().notifyOnReceivedMsg(chatId);
		}
	}
}
