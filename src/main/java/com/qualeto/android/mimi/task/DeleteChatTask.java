package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Removes a chat from the user's chat list on the server. The listener is told the removed id,
 * and does the local clean-up.
 */
public class DeleteChatTask extends ActivityTask {
    public interface Listener {
        void onChatDeleted(String sessionId);
    }

    private Listener listener;
    private String chatId;

    public DeleteChatTask(Activity activity, Listener listener) {
        super(activity);
        this.listener = listener;
    }

    public void deleteChat(String chatId) {
        this.chatId = chatId;
        execute();
    }

    @Override
    public Object call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cid", chatId);
        return api.postForm("chat/remove", params);
    }

    @Override
    protected void onPayload(JsonNode payload, JsonNode extras) {
        if (listener != null) {
            listener.onChatDeleted(chatId);
        }
    }

    @Override
    protected void onFailure(Exception e) {
        toast.showResText(R.string.toast_delete_chat_failed, Toast.LENGTH_SHORT);
    }
}
