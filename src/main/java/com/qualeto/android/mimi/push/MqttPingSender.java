/*
 * Reacts to a broadcast by checking network and MQTT connection state, then acting on PushService.
 * When online but not connected, it restarts the service with a null action to reconnect. When
 * offline, it only logs. When online and connected, it starts the service with the ping action.
 */
package com.qualeto.android.mimi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.NetworkStatus;
import com.qualeto.android.mimi.util.AppConstants;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttPingSender extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger(MqttPingSender.class);
	private NetworkStatus networkState;
	private MqttAsyncClient client;

	/**
	 * The network status is fetched once at construction and queried on every onReceive.
	 */
	public MqttPingSender() {
		networkState = AppModels.getInstance().getNetworkStatus();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (networkState.isOnline() && !isConnected()) {
			logger.debug("Lost connect to the server, now reconnecting...");
			PushService.startPushService(null);
		}
		else if (!networkState.isOnline()) {
			logger.debug("Network is unreachable. Waiting for network available before reconnect.");
		}
		else {
			PushService.startPushService(AppConstants.Actions.mqttPingAction);
		}
	}

	/**
	 * A missing client counts as not connected.
	 */
	private boolean isConnected() {
		return client != null && client.isConnected();
	}

}
