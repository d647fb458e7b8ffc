/*
 * General web screen whose page URL comes from intent extras in a fixed order of priority. A path
 * is resolved against the server; otherwise a url is used, wrapped in the server's URL check
 * endpoint when needCheck is set; with neither, the server base URL loads. The static start
 * methods put the matching extras.
 */
package com.qualeto.android.mimi.ui.activities.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.ServerSwitcher;
import com.qualeto.android.util.Constants;

import java.net.URLEncoder;

public class WebViewActivity extends BaseWebViewActivity {
    private String url;
    private boolean needCheck;

    @Override
    protected String getPageUrl() {
        // The URL is worked out once and kept.
        if (url == null) {
            Bundle extras = getIntent().getExtras();
            // When both extras are present, path wins over url.
            if (extras.containsKey("path")) {
                AppModels.getInstance().getServerSwitcher();
                url = ServerSwitcher.buildUrl(extras.getString("path"));
            } else if (extras.containsKey("url")) {
                url = extras.getString("url");
                needCheck = extras.getBoolean("needCheck");
                if (needCheck) {
                    AppModels.getInstance().getServerSwitcher();
                    // The target is URL-encoded into the query of the server's check endpoint, so
                    // the server is loaded first with the target as a parameter.
                    url = ServerSwitcher.buildUrl("app/url/check?url=" + URLEncoder.encode(url));
                }
            } else {
                AppModels.getInstance().getServerSwitcher();
                url = ServerSwitcher.getBaseUrl();
            }
        }
        return url;
    }

    public static void startWithPath(Context ctx, String path) {
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra("path", path);
        ctx.startActivity(intent);
    }

    public static void startWithUrl(Context ctx, String url, boolean needCheck) {
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("needCheck", needCheck);
        ctx.startActivity(intent);
    }

    /**
     * Started for a result, the base class sets RESULT_OK when a page finishes loading.
     */
    public static void startForResultWithPath(Activity activity, String path) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, Constants.RequestCode.WEB_VIEW_ACTIVITY);
    }
}
