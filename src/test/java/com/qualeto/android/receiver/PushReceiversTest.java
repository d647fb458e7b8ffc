package com.qualeto.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.CallMemberPromptActivity;
import com.qualeto.android.controller.activity.NavigationActivity;
import com.qualeto.android.controller.activity.StandIn;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.AppStateService;
import com.qualeto.android.model.service.ChatService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Constants;
import com.qualeto.stub.server.ChatStandIn;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

/**
 * The older push receivers: MqttSignalReceiver found through the manifest the way Android delivers to
 * it; MessageReceiver, which the manifest declares without the push's action (the newer receiver
 * answers it), handed a push directly.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void systemNotificationPushIsShownWhileTheAppIsNotRunning() {
		String payload = "{\"TRACK_ID\":\"t1\",\"TYPE\":\"SYS_NOTIFICATION\",\"SYS_NOTIFICATION_ID\":\"n1\",\"MESSAGE\":\"Server news\"}";
		Intent push = new Intent(Constants.Actions.PUSH_MSG_RECEIVED_ACTION).setPackage(app.getPackageName())
				.putExtra(PushService.MQTT_MSG_RECEIVED_MSG, payload.getBytes(StandardCharsets.UTF_8));
		new MessageReceiver().onReceive(app, push);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Server news", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	@Test
	public void connectivityChangeWithANetworkStartsThePushService() {
		shadowOf(app).grantPermissions(android.Manifest.permission.WAKE_LOCK);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver(change, MqttSignalReceiver.class).onReceive(app, change);

		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void commentPushesFollowTheUsersSettingAndEachTypeKeepsItsThreeNewest() throws Exception {
		String phone = "137" + (System.nanoTime() % 100000000L + 100000000L);
		UserService users = RoboGuice.getInjector(app).getInstance(UserService.class);
		users.persistentUserInfo(new UserService.AppUserInfo(phone, "sid=" + phone));
		users.persistentPushSettings(new ObjectMapper().readTree("{\"commentPushEnabled\":false}"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		push("{\"TYPE\":\"COMMENT_NEW\",\"SECRET_ID\":\"s0\",\"MESSAGE\":\"new comment\"}");
		assertEquals(0, shadowOf(manager).size());

		for (int i = 1; i <= 4; i++) {
			push("{\"TYPE\":\"SECRET_LIKE\",\"SECRET_ID\":\"s" + i + "\",\"MESSAGE\":\"like " + i + "\"}");
		}
		push("{\"TYPE\":\"SECRET_LIKE\",\"SECRET_ID\":\"s3\",\"MESSAGE\":\"like 3 again\"}");
		List<String> shown = new ArrayList<String>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			shown.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		Collections.sort(shown);
		assertEquals(Arrays.asList("like 2", "like 3 again", "like 4"), shown);
	}

	@Test
	public void chatMessagePushWhileTheAppIsNotRunningLoadsTheChatAndNotifies() throws Exception {
		String chatId = signedInWithTwoUnreadMessages();
		push("{\"TYPE\":\"CONVERSATION_MESSAGE\",\"CID\":\"" + chatId + "\",\"CHAT_TYPE\":\"GROUP\",\"MESSAGE\":\"other: are you there?\"}");
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StandIn.waitUntil(() -> shadowOf(manager).size() == 1);
		assertEquals("other: are you there?", String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(2, ChatService.getInstance().getUnreadMsgCountByChatId(chatId));
	}

	@Test
	public void chatMessagePushWithoutAChatTypeWhileTheAppIsNotRunningLoadsTheChatAndNotifies() throws Exception {
		String chatId = signedInWithTwoUnreadMessages();
		push("{\"TYPE\":\"CONVERSATION_MESSAGE\",\"CID\":\"" + chatId + "\",\"MESSAGE\":\"other: are you there?\"}");
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StandIn.waitUntil(() -> shadowOf(manager).size() == 1);
		assertEquals("other: are you there?", String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(2, ChatService.getInstance().getUnreadMsgCountByChatId(chatId));
	}

	@Test
	public void pushWhileTheAppIsRunningRefreshesTheUnreadCountsInsteadOfNotifying() throws Exception {
		signedInWithTwoUnreadMessages();
		runningTask();
		final PreferencesHelper prefs = RoboGuice.getInjector(app).getInstance(PreferencesHelper.class);

		push("{\"TYPE\":\"SECRET_LIKE\",\"SECRET_ID\":\"s1\",\"MESSAGE\":\"liked\"}");
		StandIn.waitUntil(() -> prefs.getPrivate(Long.class, "unread_new_group_chat_Count", null) != null);
		assertEquals(Long.valueOf(2), prefs.getPrivate(Long.class, "unread_chat_message_count_from_service", null));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void signInElsewhereIsNotifiedWhileTheAppIsNotRunningAndOpensTheStartScreenAtOnceWhileItRuns() {
		push("{\"TYPE\":\"OTHER_LOGIN\",\"MESSAGE\":\"signed in elsewhere\"}");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(NavigationActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("authenticationInvalid", false));

		runningTask();
		push("{\"TYPE\":\"OTHER_LOGIN\",\"MESSAGE\":\"signed in elsewhere\"}");
		shadowOf(Looper.getMainLooper()).idle();
		Intent signIn = shadowOf(app).getNextStartedActivity();
		assertEquals(com.qualeto.android.mimi.ui.activities.NavigationActivity.class.getName(), signIn.getComponent().getClassName());
		assertTrue(signIn.getBooleanExtra("authenticationInvalid", false));
		assertEquals(app.getString(R.string.toast_authentication_invalid), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void callToEveryoneOpensThePromptForAUserSignedInOnTheNewerScreens() throws Exception {
		StandIn.start();
		StandIn.freshManagers();
		String phone = StandIn.newPhone();
		String[] me = ChatStandIn.addUser(phone, "me");
		String[] other = ChatStandIn.addUser(StandIn.newPhone(), "other");
		String mid = ChatStandIn.addMessage(ChatStandIn.addChat("GROUP", "friends", other[0], me[0]), other[0], "all online now");
		AppModels.getInstance().getUserService().login(new com.qualeto.android.mimi.models.service.UserService.AppUserInfo(phone, me[1]));

		push("{\"TYPE\":\"SM\",\"MID\":\"" + mid + "\",\"DETAIL\":false}");
		StandIn.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(CallMemberPromptActivity.class.getName(), prompt.getComponent().getClassName());
	}

	private void runningTask() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = task.topActivity = new ComponentName(app, NavigationActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** A signed-in user of the stand-in with a group chat holding two messages the user has not read. */
	private String signedInWithTwoUnreadMessages() throws Exception {
		StandIn.start();
		StandIn.freshManagers();
		String phone = StandIn.newPhone();
		String[] me = ChatStandIn.addUser(phone, "me");
		String[] other = ChatStandIn.addUser(StandIn.newPhone(), "other");
		String chatId = ChatStandIn.addChat("GROUP", "friends", other[0], me[0]);
		ChatStandIn.addMessage(chatId, other[0], "hello");
		ChatStandIn.addMessage(chatId, other[0], "are you there?");
		RoboGuice.getInjector(app).getInstance(UserService.class).persistentUserInfo(new UserService.AppUserInfo(phone, me[1]));
		RoboGuice.getInjector(app).getInstance(AppStateService.class).check();
		assertEquals(phone, MainApplication.dbConn.getCurrentUserId());
		ChatService.getInstance().clear();
		return chatId;
	}

	private void push(String payload) {
		// each push is notified under the time it arrives at
		ShadowSystemClock.advanceBy(Duration.ofMillis(5));
		Intent push = new Intent(Constants.Actions.PUSH_MSG_RECEIVED_ACTION).setPackage(app.getPackageName())
				.putExtra(PushService.MQTT_MSG_RECEIVED_MSG, payload.getBytes(StandardCharsets.UTF_8));
		new MessageReceiver().onReceive(app, push);
	}

	private BroadcastReceiver receiver(Intent intent, Class<?> type) {
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
			if (type.isInstance(receiver)) {
				return receiver;
			}
		}
		throw new AssertionError(type.getSimpleName() + " does not receive " + intent.getAction());
	}
}
