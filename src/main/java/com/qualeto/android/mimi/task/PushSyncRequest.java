/*
 * Pulls the MQTT push connection settings from the server, caches them in the file cache under
 * "mqtt" and tells the push service to reload them. The constructor prepares the push manager and
 * makes the task silent. buildBody sends any cached client id, builds a new MqttConf from the
 * response fields and writes it to the cache inside call(). onPayload then starts the service with
 * the config-update action. Like the summons request, execute() cancels a running instance first,
 * and failures retry for three attempts in total.
 */
package com.qualeto.android.mimi.task;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.push.PushService;
import com.qualeto.android.mimi.push.PushService.MqttConf;
import com.qualeto.android.mimi.util.AppConstants.TypeRefs;

import java.util.HashMap;
import java.util.Map;

/**
 * mqtt配置拉取
 *
 */
public class PushSyncRequest extends ApiRequestTask {
    private FileCache fileCache;
    private int failCount;
    @Override
    public Object call() {
        return buildBody();
    }

    public PushSyncRequest(Context context) {
        super(context, true);
        AppModels.getInstance().getPushManager().prepare();
        fileCache = AppModels.getInstance().getFileCache();
    }

    public JsonNode buildBody() {
        Map<String, Object> params = new HashMap<>();
        try {

            // Sending the cached client id, when there is one, lets the server answer for the same
            // client.
            MqttConf mqttConf = fileCache.readAs("mqtt", MqttConf.class);
            if (mqttConf != null && mqttConf.getClientId() != null) {
                params.put("client_id", mqttConf.getClientId());
            }
        }catch (Exception ex){
            // A broken or unreadable cache file is only logged, and the request goes on without
            // client_id.
            logger.warn("mqtt cache file is broken!", ex);
        }
        JsonNode content = api.postForm("android/push/sync", params);
        JsonNode payload = extractData(content);

        // The last two constructor arguments are always null, and any missing response field is
        // passed as whatever parseField returns for it.
        MqttConf mqttConf = new MqttConf(api.parseField(payload, String.class, "server"), api.parseField(payload, String.class, "clientId"), api.parseField(payload, TypeRefs.stringListType , "topics"),
                api.parseField(payload, String.class, "userName"), api.parseField(payload, String.class, "password"),null,null);
        // The cache is overwritten before call() returns, so the push service started from
        // onPayload finds the new settings in the file.
        fileCache.writeObject("mqtt", mqttConf);
        logger.debug("== "+mqttConf+" ==");
        return content;
    }

    @Override
    protected void onPayload(JsonNode content, JsonNode extras){
        PushService.startPushService(PushService.ACTION_MQTT_CONF_UPDATE);
    }

    @Override
    public void execute() {
        cancel();
        super.execute();
    }

    @Override
    protected void onFailure(Exception e) {
        // failCount is incremented before the check, so there are two retries after the first
        // failure, and it is never reset.
        if(++failCount < 3)
            execute();
    }
}
