/*
 * Wraps an HTTP task in a loading dialog tied to the activity's lifetime. The dialog is shown in
 * onPreExecute and dismissed in onFinally. While it is showing, the task listens for the
 * activity's destroy event, which dismisses the dialog and cancels the task. Unless the task is
 * backgroundable, any dismissal, including the one in onFinally, also calls cancel.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.inject.Inject;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public abstract class ProgressAsyncTask extends HttpAsyncTask implements EventListener<OnDestroyEvent> {
	protected LoadingDialog progressDialog;

	@Inject
	protected EventManager eventManager;

	protected ProgressAsyncTask(final Activity activity) {
		super(activity);
		progressDialog = new LoadingDialog(activity);
		init(false);
	}

	protected ProgressAsyncTask(final Activity activity, final int progressingTextRes) {
		this(activity, progressingTextRes, false);
	}

    protected ProgressAsyncTask(final Activity activity, final int progressingTextRes, final boolean backgroundable) {
		super(activity);
		progressDialog = new LoadingDialog(activity, progressingTextRes);
		init(backgroundable);
	}

	/**
	 * eventManager is only used inside these listeners, so injection needs to be complete by the
	 * time the dialog is shown, not at construction.
	 */
	private void init(final boolean backgroundable) {
		progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				eventManager.registerObserver(OnDestroyEvent.class, ProgressAsyncTask.this);
			}
		});
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				eventManager.unregisterObserver(OnDestroyEvent.class, ProgressAsyncTask.this);
				if (!backgroundable) {
					cancel();
				}
			}
		});
	}

	@Override
	protected void onPreExecute() throws Exception {
		progressDialog.show();
	}

	@Override
	protected void onFinally() throws RuntimeException {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onEvent(OnDestroyEvent event) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Logs only when cancel reports that it took effect.
		if (cancel()) {
			logger.debug("Killed background thread " + ProgressAsyncTask.this);
		}
	}
}
