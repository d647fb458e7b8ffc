/*
 * Given a message id, loads the group chat and the summons texts from "chat/group/summons" and
 * opens CallMemberPromptActivity. It skips the prompt when the user is already viewing that chat
 * in GroupChatActivity. It runs in auto mode and retries failures by re-executing, up to three
 * attempts in total.
 */
package com.qualeto.android.controller.task;

import android.app.ActivityManager;
import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.activity.CallMemberPromptActivity;
import com.qualeto.android.controller.activity.GroupChatActivity;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 根据消息id获取会话及通知信息
 */
public class GetSummonsInfoTask extends HttpAsyncTask {
	/**
	 * tryCount is incremented before the comparison, so at most three attempts are made.
	 */
	private static final int RETRY_COUNT_LIMIT = 3;
	private int tryCount;
	private String msgId;
	@Inject private JacksonMapper jacksonMapper;
	private final TypeReference<MobileGroupChat> groupChatResultRef;
	private final TypeReference<String> stringRef;
	
	public GetSummonsInfoTask(Context context, String msgId) {
		super(context, true);
		this.msgId = msgId;
		// Built once per task and reused for the three parses in onDataReceived.
		groupChatResultRef = new TypeReference<MobileGroupChat>() {};
		stringRef = new TypeReference<String>() {};
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("mid", this.msgId);
		return httpHelper.get("chat/group/summons", httpParams);
	}

	@Override
	protected void onDataReceived(JsonNode result, JsonNode data) throws Exception {
		// All three values are read from the top-level result, under "groupChat", "sysContent" and
		// "summonsContent".
		MobileGroupChat groupChat = jacksonMapper.fromJson(result, groupChatResultRef, "groupChat");
		String sysContent = jacksonMapper.fromJson(result, stringRef, "sysContent");
		String summonsText = jacksonMapper.fromJson(result, stringRef, "summonsContent");

		// Any exception in the foreground check is swallowed, and the prompt is then shown.
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the most recent task is requested; its top activity decides whether a prompt is
			// needed.
			List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
			if(runningTasks != null) {
				String topActivity = runningTasks.get(0).topActivity.getClassName();
				//需要判断session是不是属于当前chatGroup
				if(topActivity.equals(GroupChatActivity.class.getName()) && 
						StringUtils.equals(GroupChatActivity.getCurrentChatId(), groupChat.getChatId())) {
					// For example, if GroupChatActivity is in front and its current chat id equals
					// groupChat's chatId, no prompt opens. A different chat or a different
					// activity lets the prompt open.
					return;
				}
			}
		} catch (Exception e) {
			//ignore
		}

		CallMemberPromptActivity.startFrom(context, groupChat, msgId, sysContent, summonsText);
	}
	
	@Override
	public void execute() {
		// Cancels any earlier run of this instance, including before each retry.
		cancel();
		super.execute();
	}
	
	@Override
	protected void onOwnException(Exception e) throws RuntimeException {
		tryCount++;
		if (tryCount < RETRY_COUNT_LIMIT) {
			execute();
		}
	}
}
