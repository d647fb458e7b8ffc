/*
 * Uploads a new group icon as a multipart request carrying the group id and the image file. It
 * then maps the returned chat into a ChatBase, caches it and hands it to the listener. start
 * stores the inputs and executes, and failures show a toast.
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

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SetGroupIconTask extends ActivityTask {
    public interface GroupIconListener {
        void onIconUpdated(ChatBase chat);
    }

    private GroupIconListener listener;
    private String groupId;
    private String iconFile;

    public SetGroupIconTask(Activity activity)
    {
        super(activity);
    }
    
    public void start(String groupId, String iconFile, GroupIconListener listener) {
        this.groupId = groupId;
        this.iconFile = iconFile;
        this.listener = listener;

        execute();
    }
	
    public JsonNode buildRequest() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cid", groupId);
        // iconFile must be a non-null path; the file itself is sent as the icon part.
        params.put("icon", new File(iconFile));
        return api.postMultipart("chat/group", params);
    }

    @Override
    protected void onPayload(JsonNode response, JsonNode extras) {
        // With no listener or no chat node, nothing is parsed or cached, so the cache update
        // depends on a listener being set.
        if (response != null && listener != null && response.has("chat")) {
            MobileChat groupChat = api.parseField(response, MobileChat.class, "chat");
            // The mapper is chosen from the parsed chat and then converts that same chat.
            ChatBase group = new ChatMapperFactory().mapperFor(groupChat).toChat(groupChat);
            AppModels.getInstance().getChatBaseCache().saveBase(group);
            listener.onIconUpdated(group);
            // Cleared so the listener is notified once per start.
            listener = null;
        }
    }

    @Override
    protected void onFailure(Exception e) {
        toast.showResText(R.string.toast_set_group_icon_failed, Toast.LENGTH_SHORT);
    }

    @Override
    public Object call() throws Exception {
        return buildRequest();
    }
}
