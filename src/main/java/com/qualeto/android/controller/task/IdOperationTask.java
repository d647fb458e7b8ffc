/*
 * Posts a single id, under a caller-chosen parameter name, to a caller-chosen path and reports
 * success to a callback. Each execute call cancels any previous run before it replaces the path,
 * id and callback.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.controller.HttpAsyncTaskCallback;
import com.qualeto.android.mimi.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

public class IdOperationTask extends HttpAsyncTask {
	private String idName;
	private String path;
	private String id;
	private HttpAsyncTaskCallback callback;

	public IdOperationTask(final Context context, final String idName) {
		super(context);
		this.idName = idName;
	}

	@Override
	public JsonNode call(final Future<Void> future) throws Exception {
		final JsonNode node;
		// A run that is cancelled before it starts sends nothing and yields a null response.
		if (future.isCancelled()) {
			node = null;
		} else {
			final Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put(idName, id);
			node = httpHelper.post(path, httpParams);
		}
		return node;
	}

	@Override
	protected void onDataReceived(final JsonNode data, final JsonNode extras, final Future<Void> future) throws Exception {
		// The callback is skipped when the run was cancelled, even if a response arrived.
		if (!future.isCancelled() && callback != null) {
			callback.onSuccess();
		}
	}

	@Override
	protected void onOwnException(final Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onClientError(final int status, final int code, final String msg) {
		// A non-blank server message is shown as is; otherwise the base class shows its generic
		// status text.
		if (StringUtils.isNotBlank(msg)) {
			contextToast.show(msg, Toast.LENGTH_SHORT);
		} else {
			super.onClientError(status, code, msg);
		}
	}

	public void execute(final String path, final String id, final HttpAsyncTaskCallback callback) {
		cancel();
		this.path = path;
		this.id = id;
		this.callback = callback;
		execute();
	}
}
