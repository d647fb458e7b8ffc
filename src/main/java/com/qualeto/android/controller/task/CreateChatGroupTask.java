/*
 * Creates a chat group on the server from a GroupChatInfo through a multipart POST to
 * "chat/group". Callers must use execute(GroupChatInfo), which stores the info that call() reads
 * and then starts the task. Failures become toasts, and client errors prefer the server's own
 * message.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GroupChatInfo;
import com.qualeto.android.util.ImageUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 创建会话群
 */
public class CreateChatGroupTask extends ProgressAsyncTask {
	private GroupChatInfo chatGroupInfo;
	public CreateChatGroupTask(Activity context) {
		super(context);
	}
	
	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("name", chatGroupInfo.getName());
		httpParams.put("description", chatGroupInfo.getDescription());
		// A null or empty password, and likewise the hint, is sent as an empty string rather than
		// left out.
		httpParams.put("password", (StringUtils.isEmpty(chatGroupInfo.getPassword()) ? "" : chatGroupInfo.getPassword()));
		httpParams.put("passwordHint", (StringUtils.isEmpty(chatGroupInfo.getPasswordHint()) ? "" : chatGroupInfo.getPasswordHint()));
		// The icon is uploaded as a scaled copy of the chosen file, with 200 passed as the size
		// argument.
		httpParams.put("icon", ImageUtils.getScaledImageFile(chatGroupInfo.getFilePath(), 200));
		// The gender limit is sent only when it is set, while organizationLimited is always sent.
		if (chatGroupInfo.getGenderLimit() != null) {
			httpParams.put("limitedGender", chatGroupInfo.getGenderLimit());
		}
		httpParams.put("organizationLimited", chatGroupInfo.isOrganizationLimit());
		return httpHelper.multipartPost("chat/group", httpParams);
	}

	public void execute(GroupChatInfo chatGroupInfo) {
		this.chatGroupInfo = chatGroupInfo;
		
		execute();
	}
	
	@Override
	protected void onOwnException(Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_create_group_failed, Toast.LENGTH_SHORT);
	}
	
	@Override
	protected void onClientError(int status, int code, String msg) {
		// A non-empty server message is shown as is; otherwise the superclass handles the error.
		if (!StringUtils.isEmpty(msg)) {
			contextToast.show(msg, Toast.LENGTH_SHORT);
		} else {
			super.onClientError(status, code, msg);
		}
	}
}
