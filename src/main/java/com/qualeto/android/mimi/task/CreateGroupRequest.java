/*
 * Creates a group chat from a GroupChatInfo by posting a multipart form to "chat/group", with a
 * scaled copy of the chosen icon file as a part. setGroup stores the info and starts the task, so
 * it must be called exactly once the group is fully filled in. The circle the group belongs to is
 * sent as either a circle type or a circle id. An error code saying the organization needs
 * validation opens the validation dialog; every other server message goes to the base handler.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.GroupChatInfo;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.util.CircleHelper;
import com.qualeto.android.util.ImageUtils;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CreateGroupRequest extends ActivityTask {

    private GroupChatInfo group;

    @Override
    public Object call() throws Exception {
        // Any IOException from scaling the icon propagates out of call().
        return buildBody();
    }

    public CreateGroupRequest(Activity context) {
        super(context);
    }

    public JsonNode buildBody() throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("name", group.getName());
        params.put("description", group.getDescription());
        // The icon is read from the file path and scaled before upload, which is why the request
        // has to be multipart.
        params.put("icon", ImageUtils.getScaledImageFile(group.getFilePath(), 200));
        params.put("validationNeeded", group.isValidationNeeded());
        if(org.apache.commons.lang.StringUtils.isNotBlank(group.getValidationQuestion()))
            params.put("validationQuestion", group.getValidationQuestion());
        // FRIEND and ORGANIZATION circles are sent by type alone, for example circleType=FRIEND;
        // any other selector sends the info's own id as circleId.
        if(group.getCircleSelectorType().getFeedType() == FeedType.FRIEND || group.getCircleSelectorType().getFeedType() == FeedType.ORGANIZATION){
            params.put("circleType", group.getCircleSelectorType().getFeedType());
        }else{
            params.put("circleId", group.getId());
        }
        params.put("circleLimited", group.isCircleLimited());
        return api.postMultipart("chat/group", params);
    }

    public void setGroup(GroupChatInfo group) {
        this.group = group;
        execute();
    }

    @Override
    protected void onFailure(Exception e) {
        toast.showResText(R.string.toast_create_group_failed, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onServerMessage(int statusCode, int errCode, String errMsg) {
        if(errCode == MobileErrorCode.ORGANIZATION_VALIDATION_NEEDED.getCode()){
            // Casting context to Activity requires the task to have been built with an activity.
            CircleHelper.showOrgValidationDialog((Activity) context, errMsg);
        }else {
            super.onServerMessage(statusCode, errCode, errMsg);
        }
    }
}
