/*
 * Posts a single form field, whose name is fixed at construction, to a path given on each start,
 * and reports the outcome to an OperationCallback. start cancels any previous run, then stores
 * path, value and callback before executing. The work runs through runInBackground, which passes
 * the Future so that a cancelled run posts nothing and skips onDone.
 */
package com.qualeto.android.mimi.task;

import android.content.Context;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public class OperationTask extends ApiRequestTask {
    private String key;
    private String path;
    private String value;
    private OperationCallback callback;

    public OperationTask(Context context, String key) {
        super(context);
        this.key = key;
    }

    public JsonNode fetch(Future<Void> future) {
        if (future.isCancelled()) {
            return null;
        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(key, value);
        return api.postForm(path, param);
    }

    @Override
    protected void onData(JsonNode data, JsonNode extras, Future<Void> future) {
        // Called for any uncancelled response, even one with null data; onPayload is not reached
        // because this override replaces the default forwarding.
        if (!future.isCancelled() && callback != null) {
            callback.onDone();
        }
    }

    @Override
    protected void onServerMessage(int statusCode, int errorCode, String serverMsg) {
        super.onServerMessage(statusCode, errorCode, serverMsg);
        if (callback != null) {
            // errorCode is -1 when the server sent no code.
            callback.onFailure(errorCode);
        }
    }

    @Override
    protected void onFailure(Exception e) {
        toast.showResText(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
        if (callback != null) {
            // -1 also marks failures that did not come with a server error code.
            callback.onFailure(-1);
        }
    }

    public void start(String path, String value, OperationCallback callback) {
        cancel();
        this.path = path;
        this.value = value;
        this.callback = callback;
        execute();
    }

    @Override
    public Object runInBackground(Future future) {
        return fetch(future);
    }

    public static abstract class OperationCallback implements DoneListener {

        /**
         * Optional failure hook; subclasses must still supply onDone.
         */
        public void onFailure(int errorCode) {
            // Do nothing
        }
    }
}
