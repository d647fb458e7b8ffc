/*
 * Loads the user's phone number and friend count from friend/invitation and caches both in private
 * preferences. A cached number is reported to the callback at once, and the network is skipped
 * when the last successful check is under a day old. The callback is cleared after its first call,
 * so each execute reports at most once.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;

import java.util.Collections;
import java.util.concurrent.Future;

public class LoadInvitationTask extends HttpAsyncTask {
	private static final String PREF_PHONE_NUMBER_CHECK_TIME = "phone_number_check_time";
	private OnLoadInvitationTaskCallback callback;
	private boolean backgroundWork;

	public LoadInvitationTask(final Context context, final boolean backgroundWork) {
		// The Handler is created on the constructing thread, so the early callback posted from
		// call runs there.
		super(context, new Handler(), backgroundWork);
		this.backgroundWork = backgroundWork;
	}

	public void execute(final OnLoadInvitationTaskCallback callback) {
		cancel();
		this.callback = callback;
		execute();
	}

	@Override
	public JsonNode call() throws Exception {
		final String phoneNumber = prefHelper.getPrivate(String.class, "phoneNumber", null);
		if (phoneNumber != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onLoadSuccess(phoneNumber);
						callback = null;
					}
				}
			});
			final long lastCheckTime = prefHelper.getPrivate(long.class, PREF_PHONE_NUMBER_CHECK_TIME, 0l);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms. Returning null leaves onDataReceived with null
			// data, so nothing is saved or reported a second time.
			if (System.currentTimeMillis() - lastCheckTime < 24 * 60 * 60 * 1000l) {
				return null;
			}
		}
		return httpHelper.get("friend/invitation", Collections.<String, Object>emptyMap());
	}

	@Override
	protected void onDataReceived(final JsonNode data, final JsonNode extras, final Future<Void> future) throws Exception {
		if (data != null) {
			final String phoneNumber = httpHelper.parse(data, String.class, "pno");
			final int friendCount = httpHelper.parse(data, int.class, "friendCount");
			prefHelper.savePrivate(phoneNumber, "phoneNumber");
			prefHelper.savePrivate(friendCount, "friendCount");
			// The check time is stored only after a successful load, so a failed request is
			// retried on the next run.
			prefHelper.savePrivate(System.currentTimeMillis(), PREF_PHONE_NUMBER_CHECK_TIME);
			if (callback != null) {
				callback.onLoadSuccess(phoneNumber);
				callback = null;
			}
		}
	}

	@Override
	protected void onOwnException(final Exception e) throws RuntimeException {
		if (!backgroundWork) {
			contextToast.show(R.string.toast_load_invition_failed, Toast.LENGTH_SHORT);
		}
	}

	public interface OnLoadInvitationTaskCallback {
		public void onLoadSuccess(final String phoneNumber);
	}
}
