/*
 * Posts a remark for one chat, sent as cid and remark to the chat endpoint, and shows a toast when
 * the request fails with an unhandled error. execute stores both values and then starts the task.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;

import java.util.HashMap;
import java.util.Map;

public class RemarkChatTask extends HttpAsyncTask {
	private String cid;
	private String remark;

	public RemarkChatTask(final Context context) {
		super(context);
	}

	@Override
	public JsonNode call() throws Exception {
		final Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("cid", cid);
		httpParams.put("remark", remark);
		return httpHelper.post("chat", httpParams);
	}

	@Override
	protected void onOwnException(final Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_remark_failed, Toast.LENGTH_SHORT);
	}

	public void execute(final String cid, final String remark) {
		this.cid = cid;
		this.remark = remark;
		execute();
	}
}
