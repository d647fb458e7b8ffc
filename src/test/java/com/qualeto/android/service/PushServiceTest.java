package com.qualeto.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.StandIn;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.mimi.push.PushTransferService;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.stub.server.ChatStandIn;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import roboguice.RoboGuice;

/** The older push service, started the way the app starts it, against the stand-in's broker. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	@Test
	public void chatMessagePushedToTheUserIsHandedOnToTheReceiversAndThePingAlarmKeepsTheLinkAlive() throws Exception {
		String server = ChatStandIn.start();
		System.setProperty("mimi.server", server);
		String phone = "13600001234";
		String[] me = ChatStandIn.addUser(phone, "me");
		String[] other = ChatStandIn.addUser("13600005678", "other");
		String chatId = ChatStandIn.addChat("GROUP", "friends", other[0], me[0]);
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		RoboGuice.getInjector(app).getInstance(UserService.class)
				.persistentUserInfo(new UserService.AppUserInfo(phone, me[1]));
		MainApplication.dbConn.setUserId(phone);
		// Android has answered true here since 4.0
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);

		new GetPushConfTask(app).execute();
		Intent start = null;
		for (int i = 0; i < 100 && start == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			start = shadowOf(app).getNextStartedService();
			Thread.sleep(100);
		}
		assertNotNull("push configuration not loaded", start);
		assertEquals(PushService.class.getName(), start.getComponent().getClassName());
		ServiceController<PushService> service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);

		Intent transfer = null;
		for (int i = 0; i < 40 && transfer == null; i++) {
			send(server, other[1], chatId, "hello from the broker");
			Thread.sleep(500);
			transfer = shadowOf(app).getNextStartedService();
		}
		assertNotNull("no push arrived", transfer);
		assertEquals(PushTransferService.class.getName(), transfer.getComponent().getClassName());
		String payload = new String(transfer.getByteArrayExtra(PushService.MQTT_MSG_RECEIVED_MSG), StandardCharsets.UTF_8);
		assertTrue(payload, payload.contains("CONVERSATION_MESSAGE") && payload.contains(chatId));

		// the ping alarm set while online comes within five minutes and asks the service to ping
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm ping = shadowOf(alarms).peekNextScheduledAlarm();
		assertTrue(ping.triggerAtTime <= System.currentTimeMillis() + 300000);
		shadowOf(app).clearStartedServices();
		shadowOf(alarms).fireAlarm(ping);
		shadowOf(Looper.getMainLooper()).idle();
		// the newer generation's ping sender, declared in the manifest, hears the same alarm
		Intent alive = shadowOf(app).getNextStartedService();
		while (alive != null && !PushService.class.getName().equals(alive.getComponent().getClassName())) {
			alive = shadowOf(app).getNextStartedService();
		}
		assertTrue(alive.getBooleanExtra(Constants.Actions.MQTT_PING_ACTION, false));
		service.destroy();
		// the service disconnects from the broker in the background
		SecretTestSupport.settle();
	}

	@Test
	public void aNewServerSentWhileTheClientIsNotConnectedIsTheOneConnectedTo() throws Exception {
		String server = ChatStandIn.start();
		System.setProperty("mimi.server", server);
		String phone = StandIn.newPhone();
		String[] me = ChatStandIn.addUser(phone, "me");
		String[] other = ChatStandIn.addUser(StandIn.newPhone(), "other");
		String chatId = ChatStandIn.addChat("GROUP", "friends", other[0], me[0]);
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		RoboGuice.getInjector(app).getInstance(UserService.class)
				.persistentUserInfo(new UserService.AppUserInfo(phone, me[1]));
		MainApplication.dbConn.setUserId(phone);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		// the configuration kept from before names a server that is gone, so the client stays unconnected
		RoboGuice.getInjector(app).getInstance(FileHelper.class).writePrivate(PushService.MQTT_CONF_FILENAME,
				new PushService.MqttConf("tcp://127.0.0.1:1", "gone", Arrays.asList("gone"), null, null));
		ServiceController<PushService> service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);

		new GetPushConfTask(app).execute();
		Intent update = null;
		for (int i = 0; i < 100 && update == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null && started.getBooleanExtra(PushService.MQTT_CONF_UPDATE_INTENT, false)) {
				update = started;
			}
			Thread.sleep(100);
		}
		assertNotNull("push configuration not loaded", update);
		service.withIntent(update).startCommand(0, 2);

		Intent transfer = null;
		for (int i = 0; i < 40 && transfer == null; i++) {
			send(server, other[1], chatId, "hello from the new server");
			Thread.sleep(500);
			for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
				if (PushTransferService.class.getName().equals(started.getComponent().getClassName())) {
					transfer = started;
				}
			}
		}
		assertNotNull("no push arrived", transfer);
		service.destroy();
		SecretTestSupport.settle();
	}

	private static void send(String server, String cookie, String chatId, String text) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server + "app/chat/message").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Cookie", cookie);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("chatId=" + chatId + "&content=" + URLEncoder.encode(text, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		conn.getResponseCode();
		conn.disconnect();
	}
}
