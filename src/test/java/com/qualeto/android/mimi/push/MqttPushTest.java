package com.qualeto.android.mimi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.task.PushSyncRequest;
import com.qualeto.stub.server.ChatStandIn;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The newer push: MQTT configuration from the stand-in, a chat message pushed through its broker, the unread count. */
@RunWith(RobolectricTestRunner.class)
public class MqttPushTest {

	@Test
	public void chatMessagePushedOverMqttBringsTheChatsUnreadCount() throws Exception {
		String server = ChatStandIn.start();
		System.setProperty("mimi.server", server);
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; Android 15)");
		String phone = "13800002468";
		String[] me = ChatStandIn.addUser(phone, "me");
		String[] other = ChatStandIn.addUser("13800001357", "other");
		String chatId = ChatStandIn.addChat("GROUP", "friends", other[0], me[0]);
		Application app = RuntimeEnvironment.getApplication();
		AppModels.getInstance().getUserService().login(new UserService.AppUserInfo(phone, me[1]));

		new PushSyncRequest(app).execute();
		Intent start = nextService(app, PushService.class, null, null);
		ServiceController<PushService> service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
		Intent transfer = nextService(app, PushTransferService.class, server, other[1] + "\n" + chatId);
		Robolectric.buildIntentService(PushTransferService.class, transfer).handleIntent();
		long end = System.currentTimeMillis() + 15000;
		while (HandlerRegistry.getInstance().getChatMessageManager().getUnreadCount(chatId) == 0) {
			assertTrue("no unread count", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertEquals(ChatStandIn.messages(chatId).size(), HandlerRegistry.getInstance().getChatMessageManager().getUnreadCount(chatId));
		service.destroy();
	}

	/** The broadcast reached the older generation's receiver too: drop the managers it made, as they hold this test's app. */
	@After
	public void dropOlderManagers() throws Exception {
		Field instance = ManagerCenter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The next start of the given service; with a sender ("cookie\nchatId"), it posts a chat message every 2 s meanwhile. */
	private static Intent nextService(Application app, Class<?> type, String server, String sender) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (sender != null && i % 20 == 10) {
				send(server, sender.split("\n")[0], sender.split("\n")[1]);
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

	private static void send(String server, String cookie, String chatId) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server + "app/chat/message").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Cookie", cookie);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("chatId=" + chatId + "&content=hello").getBytes(StandardCharsets.UTF_8));
		}
		conn.getResponseCode();
		conn.disconnect();
	}
}
