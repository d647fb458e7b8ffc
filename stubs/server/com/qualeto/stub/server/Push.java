package com.qualeto.stub.server;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Publishes the app's pushes to the local broker, one topic per user ("mimi/user/<id>"), in the
 * shape push/MessageReceiver reads: a JSON object with TRACK_ID, TYPE and the type's fields.
 */
class Push {
	final String broker;
	private MqttClient client;

	Push(String broker) {
		this.broker = broker;
	}

	static String topic(String userId) {
		return "mimi/user/" + userId;
	}

	void send(String userId, String type, Object... fields) {
		ObjectNode payload = Json.obj("TRACK_ID", UUID.randomUUID().toString(), "TYPE", type);
		payload.setAll(Json.obj(fields));
		publish(userId, payload);
	}

	void publish(String userId, ObjectNode payload) {
		try {
			if (client == null || !client.isConnected()) {
				client = new MqttClient(broker, "mimi-stand-in-" + UUID.randomUUID(), new MemoryPersistence());
				MqttConnectOptions options = new MqttConnectOptions();
				options.setCleanSession(true);
				client.connect(options);
			}
			MqttMessage message = new MqttMessage(payload.toString().getBytes(StandardCharsets.UTF_8));
			message.setQos(1);
			client.publish(topic(userId), message);
			Main.log("push " + topic(userId) + " " + payload);
		} catch (MqttException e) {
			Main.log("push to " + topic(userId) + " failed: " + e);
		}
	}
}
