/*
 * Decides on each broadcast whether PushService should reconnect or ping, using the MQTT client
 * handed in through setMqttClient. That client reference is the only shared state: while it is
 * null, isListening is false, and any broadcast with the network up counts as offline and triggers
 * a reconnect.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Constants;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.receiver.RoboBroadcastReceiver;

@Singleton
public class MqttPingSender extends RoboBroadcastReceiver {

	private static final Logger logger = LoggerFactory.getLogger(MqttPingSender.class);

	@Inject
	private NetworkHelper networkHelper;

	private MqttClient mqttClient;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		// Connected but offline -> reconnect; online -> ping server
		if (networkHelper.isConnected() && !isOnline()) {
			logger.debug("Lost connect to the server, now reconnecting...");
			context.startService(new Intent(context, PushService.class));
		} else if (!networkHelper.isConnected()) {
			logger.debug("Network is unreachable. Waiting for network available before reconnect.");
		} else {
			// Network up and client connected: PushService is started with the ping extra set to
			// true.
			Intent pingIntent = new Intent(context, PushService.class);
			pingIntent.putExtra(Constants.Actions.MQTT_PING_ACTION, true);
			context.startService(pingIntent);
		}
	}

	public boolean isListening() {
		return mqttClient != null;
	}

	public void setMqttClient(MqttClient mqttClient) {
		this.mqttClient = mqttClient;
	}

	/**
	 * A null client counts as offline.
	 */
	private boolean isOnline() {
		return mqttClient != null && mqttClient.isConnected();
	}
}
