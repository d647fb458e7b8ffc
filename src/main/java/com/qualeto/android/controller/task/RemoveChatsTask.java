/*
 * Deletes a conversation on the server through conversation/remove under a loading dialog, then
 * clears its local traces and gives the removed cvid to the callback. Local cleanup runs in the
 * background call, and only after the post returns without throwing.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.FileHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

public class RemoveChatsTask extends ProgressAsyncTask {
	@Inject
	private FileHelper fileHelper;
	private String cvid;
	private Callback callback;

	public RemoveChatsTask(final Activity activity, final Callback callback) {
		super(activity);
		this.callback = callback;
	}

	@Override
	public JsonNode call() throws Exception {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("cvid", cvid);
		final JsonNode result = httpHelper.post("conversation/remove", params);
		// Drops the cvid from the stored map of last-read message ids, rewriting the file only
		// when the key was present, then deletes the cached chat and message files. Any failure
		// here is logged and swallowed, so the server result is still returned.
		try {
			final Map<String, String> maxAsReadMsgIds = fileHelper.readPrivate("max_as_read_msg_ids", new TypeReference<Map<String, String>>() {
			});
			if (maxAsReadMsgIds.containsKey(cvid)) {
				maxAsReadMsgIds.remove(cvid);
				fileHelper.writePrivate("max_as_read_msg_ids", maxAsReadMsgIds);
			}
			fileHelper.deletePrivate(FileHelper.filePath("chats", cvid));
			fileHelper.deletePrivate(FileHelper.filePath("chat_messages", cvid));
		} catch (final Exception e) {
			logger.warn(e.toString(), e);
		}
		return result;
	}

	public void execute(final String cvid) {
		this.cvid = cvid;
		execute();
	}

	@Override
	protected void onDataReceived(final JsonNode data, final JsonNode extras, final Future<Void> future) throws Exception {
		// A cancelled run does not notify the callback.
		if (!future.isCancelled() && callback != null) {
			callback.onDataReceived(cvid);
		}
	}

	@Override
	protected void onOwnException(final Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_delete_chat_failed, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onClientError(final int status, final int code, final String msg) {
		// isNotEmpty means a whitespace-only message is still shown; an empty or null one falls
		// back to the generic failure text.
		if (StringUtils.isNotEmpty(msg)) {
			contextToast.show(msg, Toast.LENGTH_SHORT);
		} else {
			contextToast.show(R.string.toast_delete_chat_failed, Toast.LENGTH_SHORT);
		}
	}

	public interface Callback {
		public void onDataReceived(String cvid);
	}
}
