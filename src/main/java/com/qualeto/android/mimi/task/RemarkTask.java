package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.qualeto.android.mimi.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a remark (the user's own name for a chat) for one chat id to "chat". Callers override
 * onPayload to apply it locally once the server accepts it.
 */
public class RemarkTask extends ActivityTask {
    private String chatId;
    private String remark;

    public RemarkTask(Activity activity) {
        super(activity);
    }

    public void submitRemark(String chatId, String remark) {
        this.chatId = chatId;
        this.remark = remark;
        execute();
    }

    @Override
    public Object call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cid", chatId);
        params.put("remark", remark);
        return api.postForm("chat", params);
    }

    @Override
    protected void onFailure(Exception e) {
        toast.showResText(R.string.toast_remark_failed, Toast.LENGTH_SHORT);
    }
}
