package com.qualeto.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.qualeto.android.controller.activity.StandIn;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.DialogActivity;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.mimi.model.domain.mobile.MobileAppUpdateInfo.MobileVersionState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** The older app download service, started with the extras that the update check gives it, against a local file server. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] apk = new byte[5000];
	private HttpServer server;
	private String base;

	@Before
	public void serveTheApk() throws Exception {
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mimi.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(apk);
			}
		});
		server.createContext("/chunked.apk", exchange -> {
			// a length of 0 sends the body chunked, with no content length
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(apk);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void downloadedApkIsHandedToTheInstaller() throws Exception {
		Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(
				Uri.parse("file://" + FileHelper.getTempFile(app, app.getString(R.string.app_name) + "-2.1.apk").getPath()),
				"application/vnd.android.package-archive");
		ResolveInfo installer = new ResolveInfo();
		installer.activityInfo = new ActivityInfo();
		installer.activityInfo.packageName = "com.android.packageinstaller";
		installer.activityInfo.name = "InstallAppProgress";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(install, installer);

		AppDownloadService service = download("2.1", base + "mimi.apk", MobileVersionState.SUPPORT);

		Intent started = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("application/vnd.android.package-archive", started.getType());
		assertArrayEquals(apk, FileUtils.readFileToByteArray(new File(started.getData().getPath())));
		assertEquals(app.getString(R.string.notification_success_download), notificationText());
	}

	@Test
	public void apkSentWithoutAContentLengthIsStillHandedToTheInstaller() throws Exception {
		Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(
				Uri.parse("file://" + FileHelper.getTempFile(app, app.getString(R.string.app_name) + "-2.3.apk").getPath()),
				"application/vnd.android.package-archive");
		ResolveInfo installer = new ResolveInfo();
		installer.activityInfo = new ActivityInfo();
		installer.activityInfo.packageName = "com.android.packageinstaller";
		installer.activityInfo.name = "InstallAppProgress";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(install, installer);

		AppDownloadService service = download("2.3", base + "chunked.apk", MobileVersionState.SUPPORT);

		Intent started = shadowOf(service).getNextStartedActivity();
		assertArrayEquals(apk, FileUtils.readFileToByteArray(new File(started.getData().getPath())));
		assertEquals(app.getString(R.string.notification_success_download), notificationText());
	}

	@Test
	public void failedOptionalDownloadIsToldAndPutOff() throws Exception {
		download("2.2", base + "missing.apk", MobileVersionState.SUPPORT);

		assertEquals(app.getString(R.string.toast_download_error), notificationText());
		assertEquals("2.2", RoboGuice.getInjector(app).getInstance(PreferencesHelper.class)
				.getPublic(String.class, "latest_version_name", null));
	}

	@Test
	public void failedRequiredDownloadOpensTheDialog() throws Exception {
		AppDownloadService service = download("3.0", base + "missing.apk", MobileVersionState.MUST_UPDATE);

		Intent dialog = shadowOf(service).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals(2, dialog.getIntExtra("type", 0));
	}

	private AppDownloadService download(String version, String url, MobileVersionState state) throws Exception {
		Intent intent = new Intent(app, AppDownloadService.class);
		intent.putExtra("newestVersion", version);
		intent.putExtra("url", url);
		intent.putExtra("versionState", state);
		final AppDownloadService service = Robolectric.buildService(AppDownloadService.class, intent).create()
				.startCommand(0, 1).get();
		StandIn.waitUntil(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(R.id.notify_app_download);
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
