package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.mimi.model.domain.mobile.MobileChat;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves whether joining a group chat needs the owner's approval, and the question asked. The
 * callback gets the group chat the server returns.
 */
public class GroupChatValidationUpdater extends ActivityTask {
    public interface ValidationCallback {
        void onUpdated(GroupChat newChat);
    }

    private String chatId;
    private boolean validationNeeded;
    private String validationQuestion;
    private ValidationCallback callback;

    public GroupChatValidationUpdater(Activity activity) {
        super(activity);
    }

    public void update(GroupChat groupChat, boolean validationNeeded, String validationQuestion, ValidationCallback callback) {
        this.chatId = groupChat.getChatId();
        this.validationNeeded = validationNeeded;
        this.validationQuestion = validationQuestion;
        this.callback = callback;
        execute();
    }

    @Override
    public Object call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cid", chatId);
        params.put("validationNeeded", validationNeeded);
        if (validationNeeded) {
            params.put("validationQuestion", validationQuestion);
        }
        return api.postForm("chat/group", params);
    }

    @Override
    protected void onPayload(JsonNode payload, JsonNode extras) {
        MobileChat chat = api.parseField(payload, MobileChat.class, "chat");
        ChatBase groupChat = AppUtils.toChatBase(chat);
        if (callback != null && groupChat instanceof GroupChat) {
            callback.onUpdated((GroupChat) groupChat);
        }
    }

    @Override
    protected void onFailure(Exception e) {
        toast.showResText(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
    }
}
