/*
 * Keeps an MQTT connection alive for PushService by deciding when Paho's ClientComms sends its
 * keep-alive ping. init must run before start, because start registers the receiver created in
 * init and reads the keep-alive from clientComms. Each schedule arms two timers for the same
 * moment: an RTC_WAKEUP alarm that reaches PingAlarmReceiver, and a what-0 Handler message.
 * Whichever fires first cancels the other and calls sendPing. While a ping is in flight, sendPing
 * holds a partial wake lock; the token's callback releases it, or releaseWakeLockTask does after 4
 * seconds.
 */
package com.qualeto.android.mimi.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.qualeto.android.mimi.push.PushService;
import com.qualeto.android.mimi.util.AppConstants;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends MQTT pings triggered by an AlarmManager alarm, with a Handler message
 * as a fallback.
 */
public class AlarmPingSender implements MqttPingSender {
	private static final Logger logger = LoggerFactory.getLogger(AlarmPingSender.class);

	private PushService service;
	private ClientComms clientComms;
	private BroadcastReceiver alarmReceiver;
	private PendingIntent alarmIntent;
	private volatile boolean started = false;
	/**
	 * Created on the first ping that yields a token and reused for every later ping.
	 */
	private PowerManager.WakeLock wakeLock;
	private String wakeLockTag;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this sender.
	 * Messages with what 0 are the fallback ping timer.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			logger.debug("Do ping by handler");
			AlarmManager acMgr = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
			// Cancels the alarm for this interval so it cannot trigger a second ping after the
			// handler has already pinged.
			acMgr.cancel(alarmIntent);
			sendPing();
		}
	};
	/**
	 * Fallback release for when neither token callback has run within 4 seconds.
	 */
	private Runnable releaseWakeLockTask = new Runnable() {
		@Override
		public void run() {
			logger.debug("release wakelock by runnable");
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	};

	public AlarmPingSender(PushService service) {
		if (service == null) {
			throw new IllegalArgumentException("Neither service nor client can be null.");
		}
		this.service = service;
		// The class name serves as the wake-lock tag and also appears in the log lines.
		this.wakeLockTag = this.getClass().getName();
	}

	@Override
	public void init(ClientComms comms) {
		this.clientComms = comms;
		this.alarmReceiver = new PingAlarmReceiver();
	}

	/**
	 * Starts the Ping Sender
	 */

	@Override
	public void start() {
		String action = AppConstants.Actions.mqttPingAction;
		logger.debug("Register alarmreceiver to MqttService" + action);
		service.registerReceiver(alarmReceiver, new IntentFilter(action));
		// The same request code 0 and action resolve to the same PendingIntent each time, so each
		// AlarmManager.set replaces the previously set alarm instead of adding one.
		alarmIntent = PendingIntent.getBroadcast(service, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
		// The first ping is timed from the client's keep-alive interval, in milliseconds.
		schedule(clientComms.getKeepAlive());
		// started gates unregisterReceiver in stop(), so stopping twice, or before starting, skips
		// the unregister.
		started = true;
	}

	/**
	 * Stops the Ping Sender
	 */

	@Override
	public void stop() {
		AlarmManager acMgr = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		// The alarm is cancelled unconditionally, so stop still clears it when started is false.
		acMgr.cancel(alarmIntent);
		logger.debug("Unregister alarmreceiver to MqttService" + clientComms.getClient().getClientId());
		if (started) {
			started = false;
			try {
				service.unregisterReceiver(alarmReceiver);
			} catch (IllegalArgumentException e) {
				// Ignore unregister errors.
			}
		}
		// Drops any pending fallback message, so no ping fires after stop.
		timeoutHandler.removeMessages(0);
	}

	/**
	 * Schedules the next ping, based from the time between ping messages
	 *
	 * @param delayInMilliseconds the amount of time between ping messages
	 */

	@Override
	public void schedule(long delayInMilliseconds) {
		// With a keep-alive of 60000 ms, the alarm is set for now + 90000 ms and the handler
		// message for 90000 ms later. The alarm follows wall-clock time and can wake the device.
		// The handler delay counts uptime, which does not advance in deep sleep.
		long nextAlarmInMilliseconds = System.currentTimeMillis() + 30 * 1000 + delayInMilliseconds;
		logger.debug("Schedule next alarm at " + nextAlarmInMilliseconds);
		AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, alarmIntent);
		timeoutHandler.sendEmptyMessageDelayed(0, delayInMilliseconds + 30 * 1000);
	}

	private void sendPing() {
		// A null token means no ping was issued, so no wake lock is taken and no timers are set.
		IMqttToken token = clientComms.checkForActivity();
		logger.debug("Check time :" + System.currentTimeMillis() + "  token null:" + (token == null));
		if (token != null) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.wakeLockTag);
			}
			// Removes a release task left over from an earlier ping, so it cannot release the hold
			// about to be taken.
			timeoutHandler.removeCallbacks(releaseWakeLockTask);
			// Hold the wake lock briefly; it is released when the ping completes
			// or by releaseWakeLockTask
			try {
				// The 6-second timeout bounds the hold even if neither a callback nor
				// releaseWakeLockTask releases it. A failed acquire is only logged, and the ping
				// still proceeds.
				wakeLock.acquire(6000);
			} catch (Exception e) {
				logger.error("acquire wakelock failed, " + e);
			}
			// Assign new callback to token to execute code after PingResp
			// comes back
			token.setActionCallback(new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					logger.debug("Success. class:" + asyncActionToken.getResponse().getClass().getName() + " Release lock(" + wakeLockTag + "):" + System.currentTimeMillis());
					timeoutHandler.removeCallbacks(releaseWakeLockTask);
					if (wakeLock != null && wakeLock.isHeld()) {
						wakeLock.release();
					}
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					logger.debug("Failure. Release lock(" + wakeLockTag + "):" + System.currentTimeMillis());
					timeoutHandler.removeCallbacks(releaseWakeLockTask);
					if (wakeLock != null && wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			});
			// Release after 4 seconds unless a callback has already removed this task and released
			// the lock.
			timeoutHandler.postDelayed(releaseWakeLockTask, 4 * 1000);
		}
	}

	/*
	 * Triggers a ping when the alarm fires
	 */
	class PingAlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The count is only logged; -1 means the extra was absent.
			int alarmCount = intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, -1);
			logger.debug("Do ping by alarm, Ping " + alarmCount + " times.  ");
			// Removes the fallback message so the handler does not ping again in the same
			// interval.
			timeoutHandler.removeMessages(0);
			sendPing();
		}
	}
}
