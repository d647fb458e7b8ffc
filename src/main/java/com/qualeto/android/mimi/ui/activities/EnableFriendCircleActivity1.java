/*
 * A variant of the contact onboarding step that shows a contact permission prompt 800 ms after
 * opening, in place of an upload button. Agreeing starts ContactUploader and declining finishes
 * onboarding. UploadStateReceiver shows a blocking loading dialog while uploading and finishes
 * onboarding on both failure and completion. Finishing onboarding stores a flag and starts
 * NavigationActivity; back navigation and the feed shortcut are disabled.
 */
package com.qualeto.android.mimi.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ContactUploader;
import com.qualeto.android.mimi.ui.ConfirmDialog;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.ToastHelper;

public class EnableFriendCircleActivity1 extends BaseMimiActivity {

	private UploadStateReceiver uploadReceiver;
	private IntentFilter uploadFilter;
	/**
	 * Uses the main looper, so the delayed prompt runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable promptRunnable;

	public static void start(Context context) {
		Intent intent = new Intent(context, EnableFriendCircleActivity1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enable_friend_circle_1);
		appContainer.getUserSettingsCache().setContactPrePermissionDialogShownInGuide(true);
		
		if (appContainer.getUserSettingsCache().isNewUser()) {
			EventReporter
					.onEvent(EventReporter.TrackEvent.ONBOARDING_CONTACTS_SHOW_1);
		}
		
		// The runnable is kept in a field, so onDestroy can remove it if the screen closes before
		// the delay has passed.
		if (promptRunnable == null) {
			promptRunnable = new Runnable() {
				@Override
				public void run() {
					showContactPermissionPrompt();
				}
			};
		}
		handler.postDelayed(promptRunnable, 800);
	}
	
	@Override
	protected void setupBackNavigation() {
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void navigateToFeed() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration happens inside the null check, so later onStart calls do not register the
		// receiver again.
		if (uploadReceiver == null) {
			uploadReceiver = new UploadStateReceiver(this);
			uploadFilter = new IntentFilter(ContactUploader.UPLOAD_ACTION);
			uploadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver,
					uploadFilter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (promptRunnable != null) {
			// Removing the pending prompt stops it from opening a dialog on a destroyed activity.
			handler.removeCallbacks(promptRunnable);
		}
		// The receiver is registered in the first onStart and unregistered here, so an upload that
		// ends while the screen is stopped still ends onboarding.
		if (uploadReceiver != null) {
			LocalBroadcastManager.getInstance(this)
					.unregisterReceiver(uploadReceiver);
		}
	}

	private void showContactPermissionPrompt() {
		// Passes the track events for the prompt being shown, granted and skipped; the callback
		// decides what happens next.
		PrePermissionHelper.showContactPromptWithActions(EnableFriendCircleActivity1.this, displayMetrics, getEventBus(), 
				EventReporter.TrackEvent.PRE_PERMISSION_CONTACTS_SHOW_ONBOARDING, 
				EventReporter.TrackEvent.PRE_PERMISSION_CONTACTS_GRANT_ONBOARDING, 
				EventReporter.TrackEvent.PRE_PERMISSION_CONTACTS_SKIP_ONBOARDING, 
				new ConfirmDialog.ConfirmCallback() {
					@Override
					public void onPositive() {
						// Starting the upload does not end onboarding here; the receiver does that
						// when the uploader broadcasts failure or completion.
						ContactUploader.getInstance().upload(ContactUploader.UploadType.ALL);					}
					
					@Override
					public void onNegative() {
						finishOnboarding();
					}	
		});
	}
	
	private void finishOnboarding() {
		appContainer.getUserSettingsCache().setSkipEnableFriendCircleActivity(true);		
		NavigationActivity.startWithLoadType(EnableFriendCircleActivity1.this,
				0);
		finish();
	}

	private class UploadStateReceiver extends BroadcastReceiver {

		private LoadingDialog progressDialog;

		public UploadStateReceiver(Context context) {
			progressDialog = new LoadingDialog(EnableFriendCircleActivity1.this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			// Replaces the activity's toastHelper with a ToastHelper for this context.
			toastHelper = new ToastHelper(context);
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
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
					break;

				// Failure gets no retry here: it ends onboarding just as completion does.
				case 1:
				case 2:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					finishOnboarding();
					break;

				default:
					break;
				}
			}
		}
	}
}
