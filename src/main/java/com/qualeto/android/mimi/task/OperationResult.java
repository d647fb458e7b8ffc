package com.qualeto.android.mimi.task;

import android.content.Context;

import com.qualeto.android.mimi.R;

/**
 * An operation on one secret, posted as sid to the operation's path.
 */
public class OperationResult extends OperationTask {

	public enum ErrorInfo {
		SUBSCRIBE("secret/subscribe", R.string.toast_subscribe),
		UNSUBSCRIBE("secret/unsubscribe", R.string.toast_unsubscribe),
		BLOCK("secret/block", R.string.toast_blocked),
		UNBLOCK("secret/unblock", R.string.toast_unblocked),
		REMOVE("secret/remove", R.string.toast_removed);

		private String path;
		private int messageRes;

		ErrorInfo(String path, int messageRes) {
			this.path = path;
			this.messageRes = messageRes;
		}

		public String getPath() {
			return path;
		}

		public int getMessageRes() {
			return messageRes;
		}
	}

	public OperationResult(Context context) {
		super(context, "sid");
	}
}
