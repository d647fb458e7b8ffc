/*
 * Wakes PushService when a signal broadcast arrives. It checks the WAKE_LOCK permission, then
 * holds a partial wake lock of at most 6000 ms while starting the service with the signal action.
 * The lock is released in a finally block. Two known SecurityException messages, for the wake lock
 * permission and for an unknown caller app, are logged and swallowed; any other SecurityException
 * is rethrown.
 */
package com.qualeto.android.mimi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.util.AppConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle broadcasts of all MQTT signal events to wake up MQTT PushService.
 */
public class MqttSignalReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger(MqttSignalReceiver.class);

	/**
	 * Looked up from the application context once per receiver instance, when the receiver is
	 * constructed.
	 */
	private PowerManager powerManager = (PowerManager) MainApplication.getInstance().getSystemService(Context.POWER_SERVICE);

	@Override
	public void onReceive(Context c, Intent i) {
		if (c.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_DENIED) {
			logger.warn("Current process doesn't have permission android.permission.WAKE_LOCK");
			return;
		}

		// Make sure CPU won't sleep
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.class
				.getName());
		try {
			wakeLock.acquire(6000);
		}
		catch (SecurityException e) {
			String msg = e.getMessage();
			// The permission failure is recognised only by the permission name appearing in the
			// exception message.
			if (msg != null && msg.contains(android.Manifest.permission.WAKE_LOCK)) {
				logger.error("Fail to acquire " + android.Manifest.permission.WAKE_LOCK
						+ " for current process.");
				return;
			}
			else {
				throw e;
			}
		}

		try {
			// Start PushService
			PushService.startPushService(AppConstants.Actions.mqttSignalAction);
		}
		catch (SecurityException e) {
			String msg = e.getMessage();
			if (msg != null && msg.contains("Unable to find app for caller")) {
				logger.warn("Unable to start PushService: " + msg);
				return;
			}
			else {
				throw e;
			}
		}
		finally {
			// Reached after a successful start and after the swallowed start failure, so the lock
			// is let go before returning.
			wakeLock.release();
		}
	}
}
