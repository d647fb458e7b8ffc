/*
 * Uploads a new icon for an existing group chat through a multipart POST to "chat/group" with cid
 * and the image file. execute(...) stores the chat id, path and callback, then starts the task. On
 * success the returned "chat" object is parsed and passed to the callback. Failures show a toast,
 * and client errors use the server message when it is not blank.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileChat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 修改会话信息_上传图片
 *
 */
public class GroupChatInfoImageUploadTask extends ProgressAsyncTask {
	private String groupChatId;
	private String imagePath;
	private UploadImageCallback callback;
	
	public GroupChatInfoImageUploadTask(Activity context) {
		super(context);
	}

	public void execute(String groupChatId, String imagePath, UploadImageCallback callback) {
		this.groupChatId = groupChatId;
		this.imagePath = imagePath;
		this.callback = callback;
		
		execute();
	}
	
	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("cid", groupChatId);
		// The file at imagePath is sent as is, without the scaling used when a group is created.
		httpParams.put("icon", new File(imagePath));
		return httpHelper.multipartPost("chat/group", httpParams);
	}
	
	@Override
	protected void onDataReceived(JsonNode result, JsonNode data)
			throws Exception {
		// Responses without a "chat" field, or with no callback set, are ignored without any
		// notice.
		if(result == null || callback == null || !result.has("chat")) 
			return;
		MobileChat chat = httpHelper.parse(result, MobileChat.class, "chat");
		callback.uploadImageSuccess(chat);
		// Clearing the callback means a later result on this instance calls nothing until execute
		// supplies a new one.
		callback = null;
	}
	
	@Override
	protected void onOwnException(Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_set_group_icon_failed, Toast.LENGTH_SHORT);
	}
	
	@Override
	protected void onClientError(int status, int code, String msg) {
		// isNotBlank means a message made only of whitespace falls back to the superclass
		// handling.
		if (StringUtils.isNotBlank(msg)) {
			contextToast.show(msg, Toast.LENGTH_SHORT);
		} else {
			super.onClientError(status, code, msg);
		}
	}
	
	public static interface UploadImageCallback {
		public void uploadImageSuccess(MobileChat chat);
	}
}
