/*
 * Turns a chat's block setting on or off by posting the chat id and a boolean to "chat". The form
 * key for the boolean comes from BlockType.fieldName(), so one request type covers every
 * BlockType. setParams stores the values and starts the task immediately, and a failure shows a
 * fixed toast.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.BlockType;

import java.util.HashMap;
import java.util.Map;

public class BlockChatRequest extends ActivityTask {

    protected BlockType blockType;
    protected boolean blocked;

    private String chatId;

    @Override
    public Object call() {
        return buildBody();
    }

    protected BlockChatRequest(Activity context) {
        super(context);
    }


    public void setParams(String chatId, BlockType blockType, boolean blocked){
        this.chatId = chatId;
        this.blockType = blockType;
        this.blocked = blocked;
        execute();
    }

    public JsonNode buildBody() {
        Map<String, Object> params = new HashMap<>();
        params.put("cid", chatId);
        // Keyed by the BlockType's own field name, so each block type toggles a different server
        // flag.
        params.put(blockType.fieldName(), blocked);
        return api.postForm("chat", params);
    }

    @Override
    protected void onFailure(Exception e) {
        toast.showResText(R.string.toast_block_chat_failed, Toast.LENGTH_SHORT);
    }
}
