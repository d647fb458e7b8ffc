/*
 * Shows an onboarding screen that starts a full contact upload and waits for the uploader's local
 * broadcasts before moving on to NavigationActivity. onCreate starts the upload, onStart registers
 * UploadStateReceiver once, and onDestroy cancels any pending retry and unregisters the receiver.
 * A completed state moves on at once. A failed state also moves on, except for a new user, whose
 * upload is retried once after five seconds. Back navigation is turned off, so goToNavigation is
 * the way out of this screen.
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
import com.qualeto.android.mimi.util.EventReporter;

public class EnableFriendCircleActivity2 extends BaseMimiActivity {
    private UploadStateReceiver uploadReceiver;
    private IntentFilter filter;

    /**
     * Bound to the main looper, so the retried upload is started on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable retryRunnable;

    /**
     * Static, so the count outlives this activity instance and is shared by any later instance in
     * the same process. After one retry it is 1, and the next failure moves on.
     */
    private static int retryCount = 0;

    public static void start(Context context) {
        Intent intent = new Intent(context, EnableFriendCircleActivity2.class);
        // NEW_TASK lets callers start this screen from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_friend_circle_2);

        appContainer.getUserSettingsCache().setContactPrePermissionDialogShownInGuide(true);

        if (appContainer.getUserSettingsCache().isNewUser()) {
            EventReporter.onEvent(EventReporter.TrackEvent.ONBOARDING_CONTACTS_SHOW_2);
        }

        // The screen advances only when the receiver gets a result broadcast for this upload.
        ContactUploader.getInstance().upload(ContactUploader.UploadType.ALL);
    }

    @Override
    protected void setupBackNavigation() {
    }

    @Override
    public void onBackPressed() {
        // NO BACK
    }

    @Override
    protected void navigateToFeed() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receiver and filter are built and registered once, and stay until onDestroy, so a result
        // sent while the activity is stopped is still received.
        if (uploadReceiver == null) {
            uploadReceiver = new UploadStateReceiver(this);
            filter = new IntentFilter(ContactUploader.UPLOAD_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (retryRunnable != null) {
            // scheduleRetry reuses one Runnable, so this removes any retry that is still waiting.
            handler.removeCallbacks(retryRunnable);
        }
        if (uploadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        }
    }

    private class UploadStateReceiver extends BroadcastReceiver {
        public UploadStateReceiver(Context context) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(),
                    ContactUploader.UPLOAD_ACTION)) {
                // 0: uploading, 1: failed, 2: completed. A broadcast without the extra defaults to 2
                // and moves on.
                switch (intent.getIntExtra("uploadState", 2)) {
                    case 2:
                        goToNavigation();
                        break;
                    case 1:
                        // retry the upload once before moving on
                        if (!appContainer.getUserSettingsCache().isNewUser() || retryCount >= 1) {
                            goToNavigation();
                        } else {
                            scheduleRetry();
                            retryCount++;
                        }
                    // Case 1 falls through to here, which only breaks.
                    default:
                        break;
                }
            }
        }
    }

    private void goToNavigation() {
        appContainer.getUserSettingsCache().setSkipEnableFriendCircleActivity(true);
        NavigationActivity.startWithLoadType(this, 0);
        finish();
    }

    private void scheduleRetry() {
        if (retryRunnable == null) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    ContactUploader.getInstance().upload(ContactUploader.UploadType.ALL);
                }
            };
        }
        // Posts the retry with a 5000 ms delay. retryCount is incremented right after this, before
        // the Runnable runs, so the retried upload's failure moves on.
        handler.postDelayed(retryRunnable, 5000L);
    }
}
