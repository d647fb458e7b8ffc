/*
 * Starts PushService on a broadcast, but only when the network is connected and the process holds
 * WAKE_LOCK. A partial wake lock is acquired before the start call and released in finally, so it
 * is held only for that call.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.service.PushService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.receiver.RoboBroadcastReceiver;

public class MqttSignalReceiver extends RoboBroadcastReceiver {

	private static final Logger logger = LoggerFactory.getLogger(MqttSignalReceiver.class);
	
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private PowerManager powerManager;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		if (!networkHelper.isConnected()) {
			logger.debug("Network disconnected.");
			return;
		}
		// Checking the permission up front avoids the usual SecurityException from acquire below;
		// the broadcast is then dropped with a warning.
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_DENIED) {
			logger.warn("Current process doesn't have permission " + android.Manifest.permission.WAKE_LOCK);
			return;
		}
		
		// Keep the CPU awake while the push service is being started
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				PushService.class.getName());
		// A SecurityException that mentions WAKE_LOCK is logged and the start is skipped; any
		// other is rethrown, and the lock was never acquired.
		try {
			wakeLock.acquire();
		} catch (SecurityException e) {
			String msg = e.getMessage();
			if (msg != null && msg.contains(android.Manifest.permission.WAKE_LOCK)) {
				logger.error("Fail to acquire " + android.Manifest.permission.WAKE_LOCK + " for current process.");
			} else
				throw e;
			return;
		}
		
		// Only the "Unable to find app for caller" SecurityException is swallowed; others
		// propagate after finally runs.
		try {
			context.startService(new Intent(context, PushService.class));
		} catch (SecurityException e) {
			String msg = e.getMessage();
			if (msg != null && msg.contains("Unable to find app for caller")) {
				logger.warn("Unable to start PushService: " + msg);
			} else
				throw e;
		} finally {
			// Runs on every path after a successful acquire, rethrows included, so the lock is not
			// left held.
			wakeLock.release();
		}
	}
}
