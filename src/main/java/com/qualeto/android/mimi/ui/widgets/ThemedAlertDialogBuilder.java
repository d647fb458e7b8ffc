/*
 * Builds alert dialogs with shared styling and ties each shown dialog to DestroyEvent on the event
 * bus. show registers this builder when the dialog appears and unregisters it on dismissal. A
 * destroy event arriving in between closes the dialog through onEvent. Dialogs without an item
 * list also get enlarged button text and padded, aligned message text.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.qualeto.android.mimi.ui.DestroyEvent;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.EventListener;
import com.qualeto.android.mimi.util.AppUtils;

public class ThemedAlertDialogBuilder extends AlertDialog.Builder implements
		EventListener<DestroyEvent> {
	protected Context context;
	private EventBus eventBus;
	private DisplayMetrics metrics;
	private int gravity = Gravity.START | Gravity.TOP;

	/**
	 * The last dialog shown, kept so onEvent can dismiss it.
	 */
	private AlertDialog dialog;

	public ThemedAlertDialogBuilder(Context context,
			DisplayMetrics metrics, EventBus eventBus) {
		super(context);
		this.context = context;
		this.metrics = metrics;
		this.eventBus = eventBus;
	}

	@Override
	public AlertDialog show() {
		// The context must be an Activity. When it is finishing, no dialog is created and the
		// caller gets null.
		if (((Activity) context).isFinishing()) {
			return null;
		}
		dialog = create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (eventBus != null) {
					eventBus.register(DestroyEvent.class,
							ThemedAlertDialogBuilder.this);
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (eventBus != null) {
					eventBus.unregister(DestroyEvent.class,
							ThemedAlertDialogBuilder.this);
				}
			}
		});
		// Buttons and the message view are styled after show, because getButton finds nothing
		// before the dialog is shown.
		dialog.show();
		// Item-list dialogs return here with default styling.
		if (dialog.getListView() != null) {
			return dialog;
		}
		Button bt = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (bt != null) {
			bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		}
		bt = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (bt != null) {
			bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		}
		bt = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (bt != null) {
			bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		}
		TextView textView = (TextView) dialog
				.findViewById(android.R.id.message);
		if (textView != null) {
			// 24 dp is converted to pixels for the screen density and used as both top and bottom
			// padding.
			int dp = AppUtils.dpToPx(metrics, 24.0f);
			textView.setPadding(textView.getPaddingLeft(), dp,
					textView.getPaddingRight(), dp);
			textView.setGravity(gravity);
		}
		return dialog;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	@Override
	public void onEvent(DestroyEvent event) {
		// Dismissing fires the dismiss listener set in show, which unregisters this builder from
		// the bus.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	@Override
	public AlertDialog create() {
		AlertDialog alertDialog = super.create();
		// Applies to every dialog from this builder, including those made by show.
		alertDialog.setCanceledOnTouchOutside(true);
		return alertDialog;
	}
}
