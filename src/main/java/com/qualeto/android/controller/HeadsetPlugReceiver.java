/*
 * Reads the integer "state" extra of each received broadcast and calls onDisconnected for 0 and
 * onConnected for 1. Broadcasts without the extra, or with any other value, are ignored. The
 * callback comes from the constructor and must not be null once a matching broadcast arrives.
 */
package com.qualeto.android.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetPlugReceiver extends BroadcastReceiver {

	private static final String EXTRA_STATE = "state";

	private HeadsetPlugCallback callback;

	public HeadsetPlugReceiver(HeadsetPlugCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra(EXTRA_STATE)) {
			int state = intent.getIntExtra(EXTRA_STATE, 0);
			switch (state) {
			case 0:
				// disconnected
				callback.onDisconnected();
				break;
			case 1:
				// connected
				callback.onConnected();
				break;
			default:
				break;
			}
		}
	}

	public interface HeadsetPlugCallback {
		public void onConnected();

		public void onDisconnected();
	}
}
