/*
 * Validates group details with the server at chat/group/check. Name and description are sent only
 * when set; password and hint are always sent, as empty strings when missing. execute records the
 * info's hash code when it starts, and a successful reply stores that hash on the info as last
 * checked, so the info records which state passed.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.model.domain.GroupChatInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CheckGroupInfoTask extends ProgressAsyncTask {
    private GroupChatInfo chatGroupInfo;
    /**
     * Captured when execute starts, so the stored hash is the one the request was built from, even
     * if the info changes during the request.
     */
    private int checkedHashCode;

    public CheckGroupInfoTask(Activity context) {
        super(context);
    }

    public JsonNode call() throws Exception {
        Map<String, Object> httpParams = new HashMap();
        if (this.chatGroupInfo.getName() != null) {
            httpParams.put("name", this.chatGroupInfo.getName());
        }
        if (this.chatGroupInfo.getDescription() != null) {
            httpParams.put("description", this.chatGroupInfo.getDescription());
        }
        // Null and empty passwords are both sent as an empty string, and the hint on the next line
        // is handled the same way.
        httpParams.put("password", StringUtils.isEmpty(this.chatGroupInfo.getPassword()) ? "" : this.chatGroupInfo.getPassword());
        httpParams.put("passwordHint", StringUtils.isEmpty(this.chatGroupInfo.getPasswordHint()) ? "" : this.chatGroupInfo.getPasswordHint());
        return this.httpHelper.post("chat/group/check", httpParams);
    }

    protected void onDataReceived(JsonNode data, JsonNode headerJson) throws Exception {
        // The reply's content is ignored; reaching this point counts as passing.
        this.chatGroupInfo.setLastCheckedHashCode(this.checkedHashCode);
    }

    protected void onClientError(int code, int serverCode, String message) {
        // An empty or null message falls back to the parent class's handling.
        if (StringUtils.isNotEmpty(message)) {
            this.contextToast.show(message, Toast.LENGTH_SHORT);
        } else {
            super.onClientError(code, serverCode, message);
        }
    }

    public void execute(GroupChatInfo chatGroupInfo) {
        this.chatGroupInfo = chatGroupInfo;
        this.checkedHashCode = chatGroupInfo.hashCode();
        execute();
    }
}
