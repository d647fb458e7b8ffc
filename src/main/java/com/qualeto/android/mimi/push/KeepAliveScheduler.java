package com.qualeto.android.mimi.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.qualeto.android.mimi.util.AppConstants;

/**
 * Keeps one alarm pending that broadcasts PushServiceKeeper's action, so the push service is
 * started again with the keep flag every AppConstants.Timeouts.timeoutMillis.
 */
public class KeepAliveScheduler {
	private Context context;
	private AlarmManager alarmManager;

	public KeepAliveScheduler(Context context) {
		this.context = context;
		this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Replaces the pending alarm, if any.
	 */
	public void scheduleNextKeep() {
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AppConstants.Timeouts.timeoutMillis,
				keepIntent());
	}

	public void cancelAlarm() {
		alarmManager.cancel(keepIntent());
	}

	private PendingIntent keepIntent() {
		Intent intent = new Intent(PushServiceKeeper.ACTION_SERVICE_KEEPER);
		intent.setClass(context, PushServiceKeeper.class);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
