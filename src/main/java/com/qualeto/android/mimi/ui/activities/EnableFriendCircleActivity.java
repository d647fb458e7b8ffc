/*
 * An onboarding step that asks the user to upload contacts and offers a skip action. Tapping the
 * upload button starts ContactUploader, whose progress arrives as local broadcasts.
 * UploadStateReceiver shows a blocking loading dialog while uploading, shows a toast on failure so
 * the user can retry, and ends onboarding on completion. Ending onboarding, by skip or by success,
 * stores a flag and starts NavigationActivity. The receiver is created once and registered only
 * between onStart and onStop; back navigation and the feed shortcut are disabled.
 */
package com.qualeto.android.mimi.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ContactUploader;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.ToastHelper;

public class EnableFriendCircleActivity extends BaseMimiActivity implements View.OnClickListener {

	private Button uploadButton;
	private UploadStateReceiver uploadReceiver;
	private IntentFilter uploadFilter;

	public static void start(Context context) {
		Intent intent = new Intent(context, EnableFriendCircleActivity.class);
		// NEW_TASK lets start be called with a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enable_friend_circle);
		uploadButton = (Button) findViewById(R.id.upload_contact);
		uploadButton.setOnClickListener(this);
		// Records that the contact prompt counts as shown in the guide as soon as this screen
		// opens.
		appContainer.getUserSettingsCache().setContactPrePermissionDialogShownInGuide(true);
		
		if (appContainer.getUserSettingsCache().isNewUser()) {
			EventReporter
					.onEvent(EventReporter.TrackEvent.ONBOARDING_CONTACTS_SHOW);
		}
	}
	
	@Override
	protected void setupBackNavigation() {
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onItemSelected matches the "skip" key; the second argument is only the label.
		addActionItem(new ActionMenuItem("skip", "跳过"));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemSelected(ActionMenuItem item) {
		if (TextUtils.equals(item.getKey(), "skip")) {
			if (appContainer.getUserSettingsCache().isNewUser()) {
				EventReporter
						.onEvent(EventReporter.TrackEvent.ONBOARDING_CONTACTS_SKIP);
			}
			completeOnboarding();
		}
	}

	@Override
	protected void navigateToFeed() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver and filter are built once and reused by each later onStart.
		if (uploadReceiver == null) {
			uploadReceiver = new UploadStateReceiver(this);
			uploadFilter = new IntentFilter(ContactUploader.UPLOAD_ACTION);
			uploadFilter.addCategory(Intent.CATEGORY_DEFAULT);
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver,
				uploadFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (uploadReceiver != null) {
			LocalBroadcastManager.getInstance(this)
					.unregisterReceiver(uploadReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == uploadButton.getId()) {
			if (appContainer.getUserSettingsCache().isNewUser()) {
				EventReporter
						.onEvent(EventReporter.TrackEvent.ONBOARDING_CONTACTS_DONE);
			}
			ContactUploader.getInstance().upload(
					ContactUploader.UploadType.ALL);
		}
	}

	private void completeOnboarding() {
		// Stores the flag for this step before moving to NavigationActivity with load type 0.
		appContainer.getUserSettingsCache().setSkipEnableFriendCircleActivity(true);
		
		NavigationActivity.startWithLoadType(EnableFriendCircleActivity.this,
				0);
		finish();
	}

	private class UploadStateReceiver extends BroadcastReceiver {

		private LoadingDialog progressDialog;
		private ToastHelper toaster;

		public UploadStateReceiver(Context context) {
			progressDialog = new LoadingDialog(EnableFriendCircleActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			toaster = new ToastHelper(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(),
					ContactUploader.UPLOAD_ACTION)) {
				// 0: uploading, 1: failed, 2: completed
				int uploadState = intent.getIntExtra("uploadState",
						2);
				switch (uploadState) {
				case 0:
					// Repeated uploading broadcasts show the dialog only once.
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
					break;

				case 1:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// On failure the user stays here with the upload button, so they can try
					// again.
					toaster.showText("同步失败，请重试", Toast.LENGTH_SHORT);
					break;

				case 2:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					completeOnboarding();
					break;

				default:
					break;
				}
			}
		}
	}
}
