/*
 * Builds alert dialogs that are tied to the activity lifecycle through RoboGuice events. While a
 * dialog is visible, the builder observes OnDestroyEvent and dismisses the dialog when the
 * activity is destroyed. After showing, dialogs without a list view get 17dip button text and
 * 24dip top and bottom padding on the message, with a configurable gravity.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.qualeto.android.util.Utils;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public class AlertDialogBuilder extends AlertDialog.Builder implements
		EventListener<OnDestroyEvent> {

	private EventManager eventManager;

	private AlertDialog dialog;

	private int messageGravity = Gravity.START | Gravity.TOP;

	protected Context context;
	private DisplayMetrics displayMetrics;

	public AlertDialogBuilder(Context context, DisplayMetrics displayMetrics,
			EventManager eventManager) {
		super(context);
		this.context = context;
		this.displayMetrics = displayMetrics;
		this.eventManager = eventManager;
	}

	@Override
	public AlertDialog show() {
		// The context must be an Activity, or this cast throws; for a finishing activity nothing
		// is shown and callers receive null.
		if (((Activity) context).isFinishing()) {
			return null;
		}
		dialog = create();
		// Registering on show and unregistering on dismiss keeps the observer active only while
		// the dialog is visible.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				if (eventManager != null) {
					eventManager.registerObserver(OnDestroyEvent.class,
							AlertDialogBuilder.this);
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (eventManager != null) {
					eventManager.unregisterObserver(OnDestroyEvent.class,
							AlertDialogBuilder.this);
				}
			}
		});
		dialog.show();
		// List dialogs are returned as shown, without button or message styling.
		if (dialog.getListView() != null) {
			return dialog;
		}
		// set button text size
		Button neg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (neg != null) {
			neg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		}
		neg = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (neg != null) {
			neg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		}
		neg = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (neg != null) {
			neg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		}
		// The message view is looked up after show(), when the dialog's content views exist.
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		if (message != null) {
			int padding = Utils.dipToPixels(displayMetrics, 24);
			message.setPadding(message.getPaddingLeft(), padding,
					message.getPaddingRight(), padding);
			message.setGravity(messageGravity);
		}
		return dialog;
	}

	public void setMessageGravity(int gravity) {
		this.messageGravity = gravity;
	}

	@Override
	public void onEvent(OnDestroyEvent event) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
