/*
 * Shows one system notification's content in a WebView, fetched from the server by the id passed
 * in the intent. A background task loads the notification, turns its newlines into HTML breaks,
 * and loads the result into the view on the UI thread. It then sets a result carrying the id for
 * the caller of startActivityForResult. Any load error shows a toast and closes the screen. Links
 * tapped in the content open in a separate web view activity.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.util.ContextToast;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotification;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class SysNotificationDetailActivity extends TrackedRoboActivity {
	public static final String EXTRA_SYS_NOTIFICATION_ID = "sys_notification_id";
	@InjectView(R.id.web_view)
	private WebView webView;

	private String sysNotificationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		sysNotificationId = getIntent().getExtras().getString(EXTRA_SYS_NOTIFICATION_ID);
		webView.getSettings().setJavaScriptEnabled(true);
		// Returning true stops the in-page navigation, so each tapped link opens in
		// WebViewActivity and this view keeps the notification.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				WebViewActivity.startWithUrl(SysNotificationDetailActivity.this, url, false);
				return true;
			}
		});
		new LoadSysNotificationContentTask(this).execute();
	}

	@Override
	protected void onHomePressed() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (activityService.isLastAlive()) {
			// If this is the last live activity, reopens the notification list before going back.
			SysNotificationActivity.startFrom(this);
		}
		super.onBackPressed();
	}

	public static void startFrom(Activity activity, String sysNotificationId) {
		Intent intent = new Intent(activity, SysNotificationDetailActivity.class);
		intent.putExtra(EXTRA_SYS_NOTIFICATION_ID, sysNotificationId);
		// Started for a result so that the list screen can learn which notification was viewed.
		activity.startActivityForResult(intent, 8);
	}

	private class LoadSysNotificationContentTask extends ProgressAsyncTask {
		protected LoadSysNotificationContentTask(Activity activity) {
			super(activity);
		}

		@Override
		public JsonNode call() throws Exception {
			JsonNode responseData = httpHelper.get("sys_notification/" + sysNotificationId, Collections.<String, Object> emptyMap());
			JsonNode results = getResponseData(responseData);
			// When the response has no data part, nothing is loaded into the view and the raw
			// response is still returned.
			if (results != null) {
				MobileSysNotification sysNotification = httpHelper.parse(results, MobileSysNotification.class, "sysNotification");
				// Each newline becomes two breaks, so "a\nb" renders as "a<br/><br/>b", which
				// looks like separate paragraphs.
				final String htmlContent = StringUtils.replace(sysNotification.getContent(), "\n", "<br/><br/>");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null base URL and explicit UTF-8 encoding load the string as inline
						// HTML inside a div with a 10px margin.
						webView.loadDataWithBaseURL(null, "<div style=\"margin:10px; padding: 0;\">" + htmlContent
								+ "</div>", "text/html", "UTF-8", null);
					}
				});
			}
			return responseData;
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
			if (data == null) {
				ContextToast.show(SysNotificationDetailActivity.this, R.string.toast_load_sys_notification_detail, Toast.LENGTH_SHORT);
				SysNotificationDetailActivity.this.finish();
			}
			Intent resultIntent = new Intent();
			// Returns the notification id to the caller with RESULT_OK.
			resultIntent.putExtra(EXTRA_SYS_NOTIFICATION_ID, sysNotificationId);
			SysNotificationDetailActivity.this.setResult(Activity.RESULT_OK, resultIntent);
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {			
			ContextToast.show(SysNotificationDetailActivity.this, R.string.toast_load_sys_notification_detail, Toast.LENGTH_SHORT);
			SysNotificationDetailActivity.this.finish();
		}

		@Override
		protected void onClientError(int status, int code, String msg) {
			// Client error code 1 gets its own denial message. Otherwise the server message is
			// shown if present, or a generic error. The screen closes in every case.
			if (code == 1) {
				ContextToast.show(SysNotificationDetailActivity.this, R.string.toast_load_sys_notification_detail_deny, Toast.LENGTH_SHORT);
			} else if (msg != null) {
				ContextToast.show(SysNotificationDetailActivity.this, msg, Toast.LENGTH_SHORT);
			} else {
				ContextToast.show(SysNotificationDetailActivity.this,R.string.toast_error, Toast.LENGTH_SHORT);
			}
			SysNotificationDetailActivity.this.finish();
		}
	}
}
