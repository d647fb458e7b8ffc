package com.qualeto.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Constants;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older push receivers, found through the manifest the way Android delivers to them. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void systemNotificationPushIsShownWhileTheAppIsNotRunning() {
		String payload = "{\"TRACK_ID\":\"t1\",\"TYPE\":\"SYS_NOTIFICATION\",\"SYS_NOTIFICATION_ID\":\"n1\",\"MESSAGE\":\"Server news\"}";
		Intent push = new Intent(Constants.Actions.PUSH_MSG_RECEIVED_ACTION).setPackage(app.getPackageName())
				.putExtra(PushService.MQTT_MSG_RECEIVED_MSG, payload.getBytes(StandardCharsets.UTF_8));
		receiver(push, MessageReceiver.class).onReceive(app, push);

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

	private BroadcastReceiver receiver(Intent intent, Class<?> type) {
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
			if (type.isInstance(receiver)) {
				return receiver;
			}
		}
		throw new AssertionError(type.getSimpleName() + " does not receive " + intent.getAction());
	}
}
