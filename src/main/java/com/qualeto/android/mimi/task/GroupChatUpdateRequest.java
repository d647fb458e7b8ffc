/*
 * Changes one setting of a chat, usually a group chat, through a single form post whose path and
 * key come from the chosen GroupChatField. The optional callback ends up in exactly one of two
 * ways. It gets onResult with the mapped chat when the server returns content, and onDone in every
 * other case, including an empty success, a server message, onFailed and onFailure. A returned
 * chat is also saved into the chat base cache so other screens see the new value.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.chat.mapper.ChatMapperFactory;
import com.qualeto.mimi.model.domain.mobile.MobileChat;

import java.util.HashMap;
import java.util.Map;

public class GroupChatUpdateRequest extends ActivityTask {

    /**
     * Each constant fixes the endpoint path, the form key that carries the new value, and the
     * string resource shown when the update fails. TYPE_REMARK is the only one posted to "chat"
     * instead of "chat/group".
     */
    public enum GroupChatField{
        TYPE_NAME("chat/group", "name", R.string.toast_set_name_failed),
        TYPE_DESCRIPTION("chat/group", "description", R.string.toast_set_description_failed),
        TYPE_PASSWORD("chat/group", "password", R.string.toast_set_password_failed),
        TYPE_REMARK("chat", "remark", R.string.toast_set_remark_failed),
        TYPE_ORGANIZATION("chat/group", "setOrganization", R.string.toast_set_org_failed);

        private String path;
        private String key;
        private int errorResId;

        GroupChatField(String path, String key, int errorResId){
            this.path = path;
            this.key = key;
            this.errorResId = errorResId;
        }

        public String getPath() {
            return path;
        }

        public int getErrorResId(){
            return errorResId;
        }

        public String getKey(){
            return key;
        }
    }

    private String chatId;
    private String[] chatIds;
    private Object value;
    /**
     * Only read for TYPE_PASSWORD, where it becomes the password hint.
     */
    private Object hint;
    private GroupChatField field;
    private GroupChatCallback callback;

    @Override
    public Object call() {
        return buildBody();
    }

    public GroupChatUpdateRequest(Activity context) {
        super(context);
    }

    public void setParams(String chatId, Object value, GroupChatField field, GroupChatCallback callback){
        // Same as the five-argument form with a null hint.
        setParams(chatId, value, null, field, callback);
    }

    public void setParams(String chatId, Object value, Object hint, GroupChatField field, GroupChatCallback callback){
        this.chatId = chatId;
        this.value = value;
        this.hint = hint;
        this.field = field;
        this.callback = callback;
        execute();
    }

    public JsonNode buildBody() {
        Map<String, Object> params = new HashMap<>();
        params.put(field.getKey(), value);
        if (field == GroupChatField.TYPE_PASSWORD){
            // A missing hint is sent as an empty string, so passwordHint is always present for
            // password changes.
            params.put("passwordHint", hint == null ? "" : hint);
        }
        if(chatIds != null)
            params.put("cid[]", org.apache.commons.lang.StringUtils.join(chatIds, ","));
        else
            params.put("cid", chatId);
        // For example, TYPE_NAME with value "Team" posts name=Team and cid to "chat/group".
        return api.postForm(field.getPath(), params);
    }

    @Override
    protected void onPayload(JsonNode content, JsonNode extras) {
        // A successful response without content gives onDone instead of onResult.
        if (content == null){
            if (callback != null){
                callback.onDone();
            }
        }else {
            MobileChat chat = api.parseField(content,  MobileChat.class, "chat");
            if (callback != null){
                // On this path onDone is not called, so a caller must treat onResult as completion
                // too.
                callback.onResult(new ChatMapperFactory().mapperFor(chat).toChat(chat));
            }
            // The chat is mapped a second time, so the cache and the callback receive separate
            // objects.
            AppModels.getInstance().getChatBaseCache().saveBase(new ChatMapperFactory().mapperFor(chat).toChat(chat));
        }
    }

    @Override
    protected void onFailure(Exception e) {
        // The toast text is the failing field's own message, such as the name failure text for
        // TYPE_NAME.
        toast.showResText(field.getErrorResId(), Toast.LENGTH_SHORT);
        if (callback != null){
            callback.onDone();
        }
    }

    @Override
    protected void onServerMessage(int statusCode, int errCode, String errMsg) {
        super.onServerMessage(statusCode, errCode, errMsg);
        if (callback != null){
            callback.onDone();
        }
    }

    @Override
    protected void onFailed(Exception e) {
        if (callback != null){
            callback.onDone();
        }
    }

    public interface GroupChatCallback {

        public void onDone();

        public void onResult(ChatBase chat);
    }
}
