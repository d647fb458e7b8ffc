/*
 * Turns one push notification setting on or off by posting its parameter name and a boolean to
 * "settings". The callback is stored as a plain DoneListener. Success calls onDone, and each
 * failure path calls onFailed only when the callback also implements PushSettingCallback.
 * setParams stores the setting, value and callback and starts the task.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.push.PushSetting;

import java.util.HashMap;
import java.util.Map;

public class PushSettingRequest extends ActivityTask {

    /**
     * Implementing this instead of plain DoneListener is what opts a caller into failure
     * notifications.
     */
    public interface PushSettingCallback extends DoneListener {

        public void onFailed();
    }

    private PushSetting setting;
    private boolean enabled;
    private DoneListener callback;

    @Override
    public Object call() {
        return buildBody();
    }

    public PushSettingRequest(Activity context) {
        super(context);
    }

    public JsonNode buildBody() {
        Map<String, Object> params = new HashMap<>();
        // The form key comes from the setting itself, for example setting.param() as the key with
        // enabled as its value.
        params.put(setting.param(), enabled);
        return api.postForm("settings", params);
    }

    @Override
    protected void onPayload(JsonNode content, JsonNode extras) {
        if(callback != null){
            callback.onDone();
        }
    }

    @Override
    protected void onServerMessage(int statusCode, int errCode, String errMsg) {
        super.onServerMessage(statusCode, errCode, errMsg);
        // Runs after the base handler has dealt with the server message.
        if(callback instanceof PushSettingCallback){
            ((PushSettingCallback)callback).onFailed();
        }
    }

    @Override
    protected void onFailed(Exception e) {
        if(callback instanceof PushSettingCallback){
            ((PushSettingCallback)callback).onFailed();
        }
    }

    @Override
    protected void onFailure(Exception e) {
        // Only this failure path also shows a toast; onServerMessage and onFailed only notify the
        // callback.
        toast.showResText(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
        if(callback instanceof PushSettingCallback){
            ((PushSettingCallback)callback).onFailed();
        }
    }

    public void setParams(PushSetting setting, boolean enabled, DoneListener callback){
        this.setting = setting;
        this.enabled = enabled;
        this.callback = callback;
        execute();
    }
}
