/*
 * Fetches Secret summaries by sid from "secret/abbr", one request at a time. The set sids holds
 * the current id and queued ids; ids that arrive while a fetch is pending are only added.
 * onFinally removes the finished id and starts the next, so every request runs through one
 * instance with the most recent callback.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.model.entity.Secret;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 根据sid拉取Secret
 * 
 */
public class GetSecretAbbrTask extends HttpAsyncTask {
	public GetSecretAbbrTask(Context context) {
		super(context, true);
	}
	private String sid;
	private Callback callback;
	/**
	 * Non-empty while a fetch is in progress. Duplicate sids collapse into one entry, and queued
	 * ids run in HashSet iteration order, not arrival order.
	 */
	private Set<String> sids = new HashSet<String>();

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("sid", sid);
		return httpHelper.get("secret/abbr", httpParams);
	}
	@Override
	protected void onDataReceived(JsonNode result, JsonNode data) throws Exception {
		if (result == null || callback == null){
			return;
		}
		Secret secret = httpHelper.parse(result, Secret.class, "secret");
		callback.onSuccess(secret);
	}
	
	public void execute(String sid, Callback callback) {
		// The callback is replaced on every call, so queued results also go to the latest caller's
		// callback.
		this.callback = callback;
		if (sids.isEmpty()) {
			this.sid = sid;
			this.sids.add(sid);
			execute();
		} else {
			this.sids.add(sid);
		}
	}

	@Override
	protected void onClientError(int status, int code, String msg) {
		// Only status 1 reports an error, and it is reported for the sid currently being fetched.
		if (status == 1 && callback != null) {
			callback.onError(sid);
		}
	}

	@Override
	protected void onFinally() throws RuntimeException {
		sids.remove(sid);
		if (sids.iterator().hasNext()) {
			sid = sids.iterator().next();
			execute();
		}
	}

	public interface Callback {
		public void onSuccess(Secret secret);
		public void onError(String sid);
	}

}
