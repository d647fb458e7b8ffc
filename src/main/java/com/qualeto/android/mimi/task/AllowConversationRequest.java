package com.qualeto.android.mimi.task;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Allows or blocks conversations about one secret. The request carries the secret's state before
 * the change; subclasses apply the change in onSuccess.
 */
public abstract class AllowConversationRequest extends ApiRequestTask {
    private String secretId;
    private boolean allowConversation;

    public AllowConversationRequest(Context context) {
        super(context);
    }

    public void execute(String secretId, boolean allowConversation) {
        this.secretId = secretId;
        this.allowConversation = allowConversation;
        execute();
    }

    @Override
    public Object runInBackground(Future future) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sid", secretId);
        params.put("allowConversation", allowConversation);
        return api.postForm("secret/conversation", params);
    }

    @Override
    protected void onPayload(JsonNode payload, JsonNode extras) {
        onSuccess(payload, extras);
    }

    protected abstract void onSuccess(JsonNode jsonBody, JsonNode extras);
}
