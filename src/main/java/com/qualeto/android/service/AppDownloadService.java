/*
 * Downloads an APK in the background while showing a progress notification, then opens the package
 * installer or reports the failure. onStartCommand reads the target version and URL from the
 * intent, prepares a temp file and an ongoing notification, and starts a worker thread that
 * streams the response into that file. The worker shares the notification builder with the rest of
 * the class and reports its outcome by posting a message to the handler. The handler runs on the
 * thread that created the service, acts on the result and then stops the service. The version
 * fields must be set before the thread starts, because the handler reads them later.
 */
package com.qualeto.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;
import com.qualeto.android.mimi.ui.activities.DialogActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileAppUpdateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.service.RoboService;

public class AppDownloadService extends RoboService {

    private static final Logger logger = LoggerFactory.getLogger(AppDownloadService.class);

    /**
     * Message code the worker posts once every announced byte is written, or once the stream ends
     * when no length was announced.
     */
    private static final int DOWN_COMPLETE = 0;

    /**
     * Message code for any failure while connecting, checking the response or reading the stream.
     */
    private static final int DOWN_EXCEPTION = 1;

    @Inject
    private PreferencesHelper prefHelper;

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private NotificationManager notificationManager;

    private NotificationCompat.Builder builder;

    /**
     * Created while the service is constructed, so it is bound to that thread's looper and its
     * work never runs on the download thread. Every message ends with stopSelf, whatever the
     * outcome.
     */
    private Handler handler = new Handler()
    {
        @Override public void handleMessage(final Message msg)
        {
            Intent notifyIntent = null;
            String notifyText = null;
            switch (msg.what)
            {
                case DOWN_COMPLETE:
                    notifyIntent = new Intent(Intent.ACTION_VIEW);
                    // The installer gets the temp file as a file URI with the APK MIME type.
                    // NEW_TASK is required because the activity is started from a service, not
                    // from an activity.
                    notifyIntent.setDataAndType(Uri.parse("file://" + apkFile.getPath()),
                                    "application/vnd.android.package-archive");
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Utils.isIntentAvailable(AppDownloadService.this, notifyIntent))
                    {
                        AppDownloadService.this.startActivity(notifyIntent);
                        notifyText = getString(R.string.notification_success_download);
                    }
                    else
                    {
                        // When no activity can handle the install, the notification gets an empty
                        // intent, so tapping it only dismisses it. Its text names the file path.
                        notifyIntent = new Intent();
                        notifyText = getString(R.string.toast_install_failed, apkFile.getPath());
                    }
                    updateNotification(getString(R.string.app_name), notifyText, notifyIntent);
                    break;

                case DOWN_EXCEPTION:
                    notifyText = getString(R.string.toast_download_error);
                    // For a mandatory update the failure is shown through DialogActivity with type
                    // 2 instead of a notification.
                    if (versionState == MobileAppUpdateInfo.MobileVersionState.MUST_UPDATE)
                    {
                        notifyIntent = new Intent(AppDownloadService.this, DialogActivity.class);
                        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        notifyIntent.putExtra("type", 2);
                        AppDownloadService.this.startActivity(notifyIntent);
                    }
                    else
                    {
                        updateNotification(getString(R.string.app_name), notifyText, new Intent());
                    }
                    // Stores the version that failed to download under this key, in both branches.
                    prefHelper.savePublic(newestVersion, "latest_version_name");
                    break;
            }

            AppDownloadService.this.stopSelf();
        }
    };

    private MobileAppUpdateInfo.MobileVersionState versionState;

    private String newestVersion;

    private File apkFile;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Kept in fields because the handler reads them after the download thread has finished.
        this.versionState = (MobileAppUpdateInfo.MobileVersionState) intent
                        .getSerializableExtra("versionState");
        this.newestVersion = intent.getStringExtra("newestVersion");

        // The file name is the app name, a dash, the requested version and ".apk".
        String apkName = getString(R.string.app_name) + "-" + newestVersion + ".apk";
        apkFile = FileHelper.getTempFile(getApplicationContext(), apkName);
        this.builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.app_downloading));
        builder.setSmallIcon(R.drawable.ic_notification);
        // A zero maximum with the indeterminate flag shows a moving bar until the first percentage
        // is known. Ongoing stops the user from swiping the notification away during the download.
        builder.setProgress(0, 0, true);
        builder.setOngoing(true);
        notificationManager.notify(R.id.notify_app_download, builder.build());
        // started once the builder that the download thread updates is set
        downloadApk(intent.getStringExtra("url"), apkFile);

        // If the system kills the service, it restarts it and delivers the same intent again, so
        // the download begins from scratch.
        return 3;// 返回START_REDELIVER_INTENT
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Reuses the builder from onStartCommand and the same notification id, so the progress
     * notification is replaced rather than joined by a second one. FLAG_UPDATE_CURRENT with
     * request code 0 makes any existing PendingIntent carry the new intent.
     */
    private void updateNotification(String title, String notifyText, Intent intent)
    {
        builder.setContentTitle(title);
        builder.setContentText(notifyText);
        builder.setTicker(notifyText);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        notificationManager.notify(R.id.notify_app_download, builder.build());
    }

    private void downloadApk(final String downloadUrl, final File saveFilePath)
    {
        new Thread()
        {
            @Override public void run()
            {
                FileOutputStream output = null;
                InputStream input = null;
                HttpURLConnection conn = null;
                try
                {
                    conn = httpHelper.createAppConnection(new URL(downloadUrl));
                    if (conn == null)
                    {
                        throw new Exception("Fail to create connection");
                    }
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    if (conn.getResponseCode() != 200)
                    {
                        throw new Exception("Fail to connect to network");
                    }
                    // getContentLength returns -1 when the server sends no length. Zero is
                    // rejected here, while a negative length is handled after the loop.
                    long targetSize = conn.getContentLength();

                    if (targetSize == 0L)
                    {
                        throw new Exception("Remote apk file error");
                    }
                    long downloadSize = 0L;
                    input = conn.getInputStream();
                    output = FileUtils.openOutputStream(saveFilePath);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // Starting at -1 guarantees the first computed percentage counts as a change.
                    // The zero timestamp makes the first chunk pass the one-second check.
                    long notifyProgress = -1L;
                    long notifyTimestamp = 0L;
                    while (true)
                    {
                        if ((len = input.read(buffer)) == -1)
                        {
                            break;
                        }
                        downloadSize = downloadSize + len;
                        // Percent of the announced length. For example, 512000 of 2048000 bytes
                        // gives 512000*100/2048000 = 25.
                        int progress = (int) (downloadSize * 100 / targetSize);

                        output.write(buffer, 0, len);

                        // Reaching exactly the announced size completes the download inside the
                        // loop. The bar is cleared before the handler posts the final
                        // notification.
                        if (downloadSize == targetSize)
                        {
                            builder.setProgress(0, 0, false);
                            handler.sendEmptyMessage(DOWN_COMPLETE);
                        }
                        // 时间已经超过1秒，同时进度有变化
                        else if (System.currentTimeMillis() - notifyTimestamp > 1000
                                        && notifyProgress != progress)
                        {
                            // For example, 25% shown at t=0 and still 25% at t=1.5s triggers no
                            // update; 26% at t=0.8s also waits until more than a second has
                            // passed.
                            builder.setProgress(100, progress, false);
                            builder.setContentText(progress + "%");
                            notificationManager.notify(R.id.notify_app_download, builder.build());
                            // 更新通知栏状态
                            notifyProgress = progress;
                            notifyTimestamp = System.currentTimeMillis();
                        }
                    }
                    // A download of unknown length can only be called complete once the stream
                    // ends. A known length that was not reached means the stream closed early.
                    if (targetSize < 0)
                    {
                        builder.setProgress(0, 0, false);
                        handler.sendEmptyMessage(DOWN_COMPLETE);
                    }
                    else if (downloadSize < targetSize)
                    {
                        throw new Exception("Remote apk file error");
                    }
                }
                catch (Exception e)
                {
                    // Every failure, including the exceptions thrown above, ends in the same error
                    // message to the handler.
                    logger.error("Fail to download apk", e);
                    builder.setProgress(0, 0, false);
                    handler.sendEmptyMessage(DOWN_EXCEPTION);
                }
                finally
                {
                    // Runs after success or failure, releasing the connection and both streams.
                    IOUtils.close(conn);
                    IOUtils.closeQuietly(input);
                    IOUtils.closeQuietly(output);
                }
            }
        }.start();
    }
}
