/*
 * Renders the content of one system notification as HTML in a WebView. The notification id arrives
 * as an intent extra. A cached notification is drawn at once; otherwise a background task fetches
 * it, draws it on the UI thread and saves it to the cache. Any link tapped in the page opens in
 * WebViewActivity. The task's callbacks set the result with the id, or close the screen on failure
 * or a server message.
 */
package com.qualeto.android.mimi.ui.activities.sysnotify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.SysNotification;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotification;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class SysNotificationDetailActivity extends BaseMimiActivity {
    private WebView webView;
    private String notificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webView = (WebView) findViewById(R.id.web_view);
        // getExtras must not be null here; start always puts the id extra.
        notificationId = getIntent().getExtras().getString("sys_notification_id");
        webView.getSettings().setJavaScriptEnabled(true);
        // Every navigation is handed to WebViewActivity without a URL check, and returning true
        // keeps this WebView on the notification.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebViewActivity.startWithUrl(SysNotificationDetailActivity.this, url, false);
                return true;
            }
        });
        SysNotification notification = appContainer.getSysNotificationCache().findNotification(notificationId);
        if (notification == null) {
            new LoadSysNotificationDetailTask(this).execute();
        } else {
            // Newlines become br tags so plain-text line breaks survive in HTML. The content is
            // wrapped in a div with a margin and loaded with no base URL.
            final String html = StringUtils.replace(notification.getContent(), "\n", "<br/>");
            webView.loadDataWithBaseURL(null, "<div style=\"margin:10px; padding: 0;\">" + html + "</div>", "text/html", "UTF-8", null);
        }
    }

    @Override
    protected void navigateToFeed() {
        SysNotificationActivity.start(this);
    }

    public static void start(Activity parent, String notificationId) {
        Intent intent = new Intent(parent, SysNotificationDetailActivity.class);
        intent.putExtra("sys_notification_id", notificationId);
        // Started for result so the list screen can receive the id in the RESULT_OK intent.
        parent.startActivityForResult(intent, Constants.RequestCode.SYS_NOTIFICATION_DETAIL_ACTIVITY);
    }

    private class LoadSysNotificationDetailTask extends ActivityTask {

        @Override
        public Object call() {
            return requestDetail();
        }

        protected LoadSysNotificationDetailTask(Activity activity) {
            super(activity);
        }

        /**
         * Runs off the UI thread, so the WebView is touched only through runOnUiThread. When
         * extractData gives null nothing is drawn, but the raw response is still returned to
         * onPayload.
         */
        public JsonNode requestDetail() {
            JsonNode ret = httpHelper.getJson("sys_notification/" + notificationId, Collections.<String, Object> emptyMap());
            JsonNode notificationNode = extractData(ret);
            if (notificationNode != null) {
                // The notification is parsed from the sysNotification field of the extracted data.
                final MobileSysNotification notification = httpHelper.parseField(notificationNode, MobileSysNotification.class, "sysNotification");
                final String html = StringUtils.replace(notification.getContent(), "\n", "<br/>");
                SysNotificationDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadDataWithBaseURL(null, "<div style=\"margin:10px; padding: 0;\">" + html + "</div>", "text/html", "UTF-8", null);
                    }
                });
                // Once cached, reopening the same notification draws from the cache without a
                // request.
                appContainer.getSysNotificationCache().saveNotification(SysNotification.parseMobileSysNotification(notification));
            }
            return ret;
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            if (payload == null) {
                ToastHelper.showResText(SysNotificationDetailActivity.this, R.string.toast_load_sys_notification_detail, Toast.LENGTH_SHORT);
                SysNotificationDetailActivity.this.finish();
            }
            // The result intent carries the id back to the list screen.
            final Intent intent = new Intent();
            intent.putExtra("sys_notification_id", notificationId);
            SysNotificationDetailActivity.this.setResult(Activity.RESULT_OK, intent);
        }

        @Override
        protected void onFailure(Exception e) {
            ToastHelper.showResText(SysNotificationDetailActivity.this, R.string.toast_load_sys_notification_detail, Toast.LENGTH_SHORT);
            SysNotificationDetailActivity.this.finish();
        }

        @Override
        protected void onServerMessage(int statusCode, int errorCode, String errMsg) {
            // The base class handles the message first, then the screen closes.
            super.onServerMessage(statusCode, errorCode, errMsg);
            SysNotificationDetailActivity.this.finish();
        }
    }
}
