package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.mimi.R;

/**
 * An operation on one secret, posted as sid to the operation's path.
 */
public class SecretOperationTask extends IdOperationTask {

	public enum SecretOperationType {
		SUBSCRIBE("secret/subscribe", R.string.toast_subscribe),
		UNSUBSCRIBE("secret/unsubscribe", R.string.toast_unsubscribe),
		BLOCK("secret/block", R.string.toast_blocked),
		UNBLOCK("secret/unblock", R.string.toast_unblocked),
		REMOVE("secret/remove", R.string.toast_removed);

		private String path;
		private int toastResId;

		SecretOperationType(String path, int toastResId) {
			this.path = path;
			this.toastResId = toastResId;
		}

		public String path() {
			return path;
		}

		public int toastResId() {
			return toastResId;
		}
	}

	public SecretOperationTask(Context context) {
		super(context, "sid");
	}
}
