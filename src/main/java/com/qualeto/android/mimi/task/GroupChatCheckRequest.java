/*
 * Checks a group's name, description and validation settings against the server, posting them to
 * "chat/group/check" before the group is actually created or saved. setInfo records the info's
 * hashCode at that moment and starts the task. On success, that hash is stored back on the info as
 * its last checked hash, so a caller can compare the current hash to see whether anything changed
 * since the check.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.models.entities.chat.GroupChatInfo;

import java.util.HashMap;
import java.util.Map;

public class GroupChatCheckRequest extends ActivityTask {

    private GroupChatInfo info;

    /**
     * Set only in setInfo, so it reflects the info's contents at the moment the check was
     * requested.
     */
    private int checkedHashCode;

    @Override
    public Object call() {
        return buildBody();
    }

    public GroupChatCheckRequest(Activity context) {
        super(context);
    }

    public JsonNode buildBody(){
        Map<String, Object> params = new HashMap<>();
        // Name and description are left out when null, while validationNeeded is always sent.
        if(info.getName() != null)
            params.put("name", info.getName());
        if(info.getDescription() != null)
            params.put("description", info.getDescription());
        params.put("validationNeeded", info.isValidationNeeded());
        if(org.apache.commons.lang.StringUtils.isNotBlank(info.getValidationQuestion()))
            params.put("validationQuestion", info.getValidationQuestion());
        return api.postForm("chat/group/check", params);
    }

    @Override
    protected void onPayload(JsonNode content, JsonNode extras) {
        // The hash is taken when the request starts, so edits made while the request was running
        // are not recorded as checked.
        info.setLastCheckedHashCode(checkedHashCode);
    }

    public void setInfo(GroupChatInfo info) {
        this.info = info;
        this.checkedHashCode = info.hashCode();
        execute();
    }
}
