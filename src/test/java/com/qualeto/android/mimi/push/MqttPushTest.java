package com.qualeto.android.mimi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.task.PushSyncRequest;
import com.qualeto.android.mimi.util.AppConstants;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.stub.server.ChatStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The newer push: MQTT configuration from the stand-in, a chat message and a notification pushed through its broker, their unread counts, the keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class MqttPushTest {

	@Test
	public void chatMessageAndNotificationPushedOverMqttBringTheirUnreadCounts() throws Exception {
		System.setProperty("mimi.server", ChatStandIn.start());
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; Android 15)");
		String phone = "13800002468";
		String[] me = ChatStandIn.addUser(phone, "me");
		String[] other = ChatStandIn.addUser("13800001357", "other");
		String chatId = ChatStandIn.addChat("GROUP", "friends", other[0], me[0]);
		Application app = RuntimeEnvironment.getApplication();
		AppModels.getInstance().getUserService().login(new UserService.AppUserInfo(phone, me[1]));

		new PushSyncRequest(app).execute();
		Intent start = nextService(app, PushService.class, null);
		ServiceController<PushService> service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
		Intent transfer = nextService(app, PushTransferService.class, other[1] + "\n" + chatId);
		Robolectric.buildIntentService(PushTransferService.class, transfer).handleIntent();
		ChatTestSupport.waitFor(() -> HandlerRegistry.getInstance().getChatMessageManager().getUnreadCount(chatId) > 0);
		assertEquals(ChatStandIn.messages(chatId).size(), HandlerRegistry.getInstance().getChatMessageManager().getUnreadCount(chatId));

		// a like of my secret is pushed as a notification: shown while the app is in the foreground,
		// counted through the server's unread counts while it is in the background
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		like(me[1], other[1]);
		ChatTestSupport.waitFor(() -> deliver(app) && pushed(notifications).contains("SECRET_LIKE Someone liked your secret"));
		MainApplication.setInForeground(false);
		like(me[1], other[1]);
		ChatTestSupport.waitFor(() -> deliver(app)
				&& AppModels.getInstance().getPreferenceStore().getUserValue(int.class, "unread_notification_count", 0) == 2);
		assertEquals("shown once, only in the foreground", 1, java.util.Collections.frequency(pushed(notifications), "SECRET_LIKE Someone liked your secret"));

		// the keep-alive alarm PushService set starts it again with the keep flag, through PushServiceKeeper
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (PushServiceKeeper.ACTION_SERVICE_KEEPER.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(alarm);
			}
		}
		assertTrue(nextService(app, PushService.class, null).getBooleanExtra(AppConstants.Actions.mqttServiceKeepAction, false));
		service.destroy();
		SecretTestSupport.settle();
	}

	/** The older generation's managers, where the push made any, hold this test's app: drop them; the app starts in the foreground. */
	@After
	public void dropOlderManagers() throws Exception {
		Field instance = ManagerCenter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field foreground = MainApplication.class.getDeclaredField("inForeground");
		foreground.setAccessible(true);
		foreground.set(null, true);
	}

	/** A secret of the author, liked by the other user. */
	private static void like(String author, String liker) throws Exception {
		String sid = SecretTestSupport.post("secret/create", author, "content", "mine").path("data").path("secret").path("id").asText();
		SecretTestSupport.post("secret/like", liker, "sid", sid);
	}

	/** Hands the pushes PushService received to PushTransferService, as Android would start it. */
	private static boolean deliver(Application app) {
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
			if (PushTransferService.class.getName().equals(next.getComponent().getClassName())) {
				Robolectric.buildIntentService(PushTransferService.class, next).handleIntent();
			}
		}
		return true;
	}

	/** The push notifications of either generation, with their texts. */
	private static List<String> pushed(NotificationManager notifications) {
		List<String> pushed = new ArrayList<String>();
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			Intent open = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
			if (open != null && open.hasExtra("pushTypeName")) {
				pushed.add(open.getStringExtra("pushTypeName") + " " + shadowOf(n).getContentText());
			}
		}
		return pushed;
	}

	/** The next start of the given service; with a sender ("cookie\nchatId"), it posts a chat message every 2 s meanwhile. */
	private static Intent nextService(Application app, Class<?> type, String sender) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (sender != null && i % 20 == 10) {
				send(sender.split("\n")[0], sender.split("\n")[1]);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(100);
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
				if (type.getName().equals(next.getComponent().getClassName())) {
					return next;
				}
			}
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	private static void send(String cookie, String chatId) throws Exception {
		SecretTestSupport.post("chat/message", cookie, "chatId", chatId, "content", "hello");
	}
}
