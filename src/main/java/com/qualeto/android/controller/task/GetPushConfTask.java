/*
 * Fetches the MQTT push configuration and hands it to PushService. call() sends any cached client
 * id and parses server, client id, topics, user name and password from the response. It writes
 * them to the private "mqtt" file and returns the response. onDataReceived then starts PushService
 * with the update flag. Failures retry by re-executing, up to three attempts in total.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.AppStateService;
import com.qualeto.android.service.PushService;
import com.qualeto.android.service.PushService.MqttConf;
import com.qualeto.android.util.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取推送配置
 * 
 */
public class GetPushConfTask extends HttpAsyncTask {
	/**
	 * tryCount is incremented before the check, so failures one and two re-run the task and the
	 * third stops, giving three attempts.
	 */
	private static final int RETRY_COUNT_LIMIT = 3;
	private int tryCount;
	@Inject private FileHelper fileHelper;
    @Inject private AppStateService appStateService;
	public GetPushConfTask(Context context) {
		super(context, true);
        appStateService.check();
	}

	@Override
	public JsonNode call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        try {
            // A cached client id is sent back as client_id. A missing cache, or one without an id,
            // sends no parameter.
            MqttConf oldConf = fileHelper.readPrivate("mqtt", MqttConf.class);
            if(oldConf != null && oldConf.getClientId() != null) {
            	httpParams.put("client_id", oldConf.getClientId());
            }
        } catch (Exception e) {
            // An unreadable cache file is only logged, and the request still goes out without
            // client_id.
            logger.warn("mqtt cache file is broken!", e);
        }
		JsonNode response = httpHelper.post("android/push/sync", httpParams);
		JsonNode data = getResponseData(response);
		MqttConf newConf = new MqttConf(
				httpHelper.parse(data, String.class, "server"),
				httpHelper.parse(data, String.class, "clientId"),
				httpHelper.parse(data, Constants.TypeRef.LIST_STRING, "topics"),
                httpHelper.parse(data, String.class, "userName"),
                httpHelper.parse(data, String.class, "password"));
		// Written inside call(), before onDataReceived runs, so the file already holds the new
		// configuration when PushService is started.
		fileHelper.writePrivate("mqtt", newConf);
		logger.debug("== " + newConf + " ==");
		return response;
	}

	@Override
	protected void onDataReceived(JsonNode response, JsonNode data) throws Exception {
		Intent intent = new Intent(context, PushService.class);
		intent.putExtra(PushService.MQTT_CONF_UPDATE_INTENT, true);
        context.startService(intent);
	}
	
	@Override
	public void execute() {
		// Cancels any earlier run of this instance before starting again, and this also applies to
		// retries from onOwnException.
		cancel();
		super.execute();
	}

	@Override
	protected void onOwnException(Exception e) throws RuntimeException {
		tryCount++;
		if (tryCount < RETRY_COUNT_LIMIT) {
			execute();
		}
	}
}
