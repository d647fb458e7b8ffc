/*
 * Edits one field of one chat, or of several chats at once, by posting the field named by an
 * EditContentType to that type's path. The updated chat goes to the callback. Each execute
 * overload fills the shared fields and then starts the task, and call() builds the request from
 * those fields. Each failure path calls onFailed: a null reply, an exception, a client error or a
 * network error. Exceptions also show the failure toast for the edited field.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileChat;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ChatInfoEditTask extends ProgressAsyncTask {
    private ChatInfoSetTaskCallback callback;
    private String chatId;
    private String[] chatIds;
    private Object content;
    private EditContentType contentType;
    private Object extraContent;

    public enum EditContentType {
        TYPE_NAME("chat/group", "name", R.string.toast_set_name_failed),
        TYPE_DESCRIPTION("chat/group", "description", R.string.toast_set_description_failed),
        TYPE_PASSWORD("chat/group", "password", R.string.toast_set_password_failed),
        TYPE_REMARK("chat", "remark", R.string.toast_set_remark_failed),
        /**
         * Organization uses setOrganization as its key, unlike the other types, which send the
         * field name itself.
         */
        TYPE_ORGANIZATION("chat/group", "setOrganization", R.string.toast_set_org_failed);

        private String path;
        private String fieldName;
        private int failToastResId;

        private EditContentType(String path, String fieldName, int failToastResId) {
            this.path = path;
            this.fieldName = fieldName;
            this.failToastResId = failToastResId;
        }

        public String path() {
            return this.path;
        }

        public int failedResId() {
            return this.failToastResId;
        }

        public String fieldName() {
            return this.fieldName;
        }
    }

    public interface ChatInfoSetTaskCallback {
        void onFailed();

        void onSuccess(MobileChat mobileChat);
    }

    public ChatInfoEditTask(Activity context) {
        super(context);
    }

    public void execute(String chatId, Object content, EditContentType contentType, ChatInfoSetTaskCallback callback) {
        // The single-chat form with no extra content, so a password edit through it sends an empty
        // hint.
        execute(chatId, content, null, contentType, callback);
    }

    public void execute(String chatId, Object content, Object extraContent, EditContentType contentType,
            ChatInfoSetTaskCallback callback) {
        this.chatId = chatId;
        this.content = content;
        this.extraContent = extraContent;
        this.contentType = contentType;
        this.callback = callback;
        execute();
    }

    public void execute(String[] chatIds, Object content, EditContentType contentType, ChatInfoSetTaskCallback callback) {
        this.chatIds = chatIds;
        this.content = content;
        this.contentType = contentType;
        this.callback = callback;
        execute();
    }

    public JsonNode call() throws Exception {
        Map<String, Object> httpParams = new HashMap();
        httpParams.put(this.contentType.fieldName(), this.content);
        // Only password edits send passwordHint; a missing hint is sent as an empty string.
        if (this.contentType == EditContentType.TYPE_PASSWORD) {
            httpParams.put("passwordHint", this.extraContent == null ? "" : this.extraContent);
        }
        if (this.chatIds != null) {
            // The ids are joined with commas into one cid[] value; for example, ids a and b become
            // "a,b".
            httpParams.put("cid[]", StringUtils.join(this.chatIds, ","));
        } else {
            httpParams.put("cid", this.chatId);
        }
        return this.httpHelper.post(this.contentType.path(), httpParams);
    }

    protected void onDataReceived(JsonNode data, JsonNode headerJson) throws Exception {
        // A null payload counts as a failure.
        if (data == null) {
            if (this.callback != null) {
                this.callback.onFailed();
            }
            return;
        }
        // The updated chat is read from the reply's chat field.
        MobileChat chat = this.httpHelper.parse(data, MobileChat.class, "chat");
        if (this.callback != null) {
            this.callback.onSuccess(chat);
        }
    }

    protected void onOwnException(Exception e) throws RuntimeException {
        // The toast text depends on which field was being edited.
        this.contextToast.show(this.contentType.failedResId(), Toast.LENGTH_SHORT);
        if (this.callback != null) {
            this.callback.onFailed();
        }
    }

    protected void onClientError(int code, int serverCode, String message) {
        // The callback hears of the failure before the message toast is shown.
        if (this.callback != null) {
            this.callback.onFailed();
        }
        if (StringUtils.isNotBlank(message)) {
            this.contextToast.show(message, Toast.LENGTH_SHORT);
        } else {
            super.onClientError(code, serverCode, message);
        }
    }

    /**
     * A network error only notifies the callback and shows nothing itself.
     */
    protected void onNetworkError() {
        if (this.callback != null) {
            this.callback.onFailed();
        }
    }
}
