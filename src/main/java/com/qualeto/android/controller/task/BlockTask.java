/*
 * Posts to the chat endpoint to set or clear one block flag for one chat, and shows a toast when
 * this fails.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.BlockType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BlockTask extends ProgressAsyncTask {
    private String chatId;
    protected boolean blocked;
    protected BlockType type;

    /**
     * The constructor is protected, so the task is created only by subclasses or by code in the
     * same package.
     */
    protected BlockTask(Activity context) {
        super(context);
    }

    public void execute(String chatId, BlockType type, boolean blocked) {
        this.chatId = chatId;
        this.type = type;
        this.blocked = blocked;
        execute();
    }

    public JsonNode call() throws Exception {
        Map<String, Object> httpParams = new HashMap();
        httpParams.put("cid", this.chatId);
        // The key comes from the block type and the value is the boolean, so each kind of block is
        // a separate field on the same endpoint.
        httpParams.put(this.type.fieldName(), this.blocked);
        return this.httpHelper.post("chat", httpParams);
    }

    protected void onOwnException(Exception e) throws RuntimeException {
        this.contextToast.show(R.string.toast_block_chat_failed, Toast.LENGTH_SHORT);
    }

    protected void onClientError(int code, int serverCode, String message) {
        // A blank or null server message falls back to the parent class's handling.
        if (StringUtils.isNotBlank(message)) {
            this.contextToast.show(message, Toast.LENGTH_SHORT);
        } else {
            super.onClientError(code, serverCode, message);
        }
    }
}
