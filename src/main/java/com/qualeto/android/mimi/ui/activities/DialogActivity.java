/*
 * Hosts one of two alert dialogs, chosen by the integer "type" extra. Type 1 offers to open
 * NavigationActivity with a checkUpdate flag, and type 2 reports an update download error. Any
 * other value, including a missing extra that reads as 0, is logged and the screen closes.
 */
package com.qualeto.android.mimi.ui.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogActivity extends BaseMimiActivity {
	private static final Logger logger = LoggerFactory
			.getLogger(DialogActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int type = getIntent().getIntExtra("type", 0);
		if (type == 1) {
			ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(
					this, getResources().getDisplayMetrics(), eventBus);
			builder.setMessage(R.string.unsupported_notification_dialog_message);
			builder.setNegativeButton(
					R.string.unsupported_notification_dialog_button_cancel,
					null);
			builder.setPositiveButton(
					R.string.unsupported_notification_dialog_button_confirm,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(DialogActivity.this,
									NavigationActivity.class);
							// If a NavigationActivity already runs in the task, CLEAR_TOP closes
							// the activities above it instead of stacking a new one.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("checkUpdate", true);
							startActivity(intent);
						}
					});
			// The listener is set on the shown dialog, so the screen closes however the dialog
			// goes away, whether by either button or by cancelling.
			builder.show().setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		} else if (type == 2) {
			ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(
					this, getResources().getDisplayMetrics(), eventBus);
			builder.setTitle(R.string.app_update);
			builder.setMessage(R.string.toast_download_error);
			builder.setNegativeButton(R.string.confirm, null);
			builder.show().setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing this dialog ends the whole app process, not just this screen.
					android.os.Process.killProcess(android.os.Process
							.myPid());
					System.exit(0);
				}
			});
		} else {
			logger.warn("Unsupported dialog type : " + type);
			finish();
		}
	}
}
