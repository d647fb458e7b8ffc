/*
 * Hosts one WebView that loads the URL a subclass returns from getUrl. Before that first load it
 * clears session cookies, installs the signed-in user's cookie for the current host and sends
 * extra HTTP headers with the request. Page titles become the activity title, and the window's
 * indeterminate progress indicator runs from page start to page finish. Each link the page follows
 * passes through processUrl, which handles the "wmmimi" scheme itself and leaves other URLs to the
 * WebView. Back presses step through WebView history before leaving the activity.
 */
package com.qualeto.android.controller.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.helper.HostHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public abstract class BaseWebViewActivity extends TrackedRoboActivity {
    private static final Logger logger = LoggerFactory.getLogger(BaseWebViewActivity.class);

    @InjectView(R.id.web_view)
    private WebView webView;

    @Inject
    private HostHelper hostHelper;

    @Inject
    private UserService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable progress bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_web_view);

        // Set update title callback
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        // Keep navigating in WebView when you click on links
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A true result from processUrl means the URL was consumed. False falls back to
                // the default client, which lets the WebView load the URL itself.
                boolean result = processUrl(view, url);
                if (!result) {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setProgressBarIndeterminateVisibility(false);
                // A calling activity exists only when this activity was started for a result, so
                // RESULT_OK is reported to it once any page finishes loading.
                if (getCallingActivity() != null) {
                    setResult(RESULT_OK);
                }
            }
        });

        // Any failure here, such as missing user info, is only logged, so the page still loads
        // without the user's cookie.
        try {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            String cookie = userService.getAppUserInfo().getCookie();
            cookieManager.setCookie(hostHelper.getCurrentHost(), cookie);
            CookieSyncManager.createInstance(this).sync();
        } catch (Exception e) {
            logger.error("Fail to set cookie.", e);
        }
        // Only this first load and interior jumps to app URLs carry the extra headers; ordinary
        // link clicks load through the WebView without them.
        webView.loadUrl(getUrl(), HttpHelper.getExtraHeaders());
    }

    protected boolean processUrl(WebView view, String url) {
        boolean result = true;

        Uri uri = Uri.parse(url);
        if ("wmmimi".equals(uri.getScheme())) {
            Intent intent = null;
            if ("secret".equals(uri.getHost())) {
                intent = new Intent(this, SecretActivity.class);
            } else if ("friend".equals(uri.getHost())) {
                intent = new Intent(this, InviteActivity.class);
            } else if ("group".equals(uri.getHost())) {
                intent = new Intent(this, GroupChatInfoGuestActivity.class);
            } else if ("common".equals(uri.getHost())) {
                if ("/jumpUrl".equals(uri.getPath())) {
                    String jumpUrl = uri.getQueryParameter("url");
                    // A missing isInterior parameter counts as false, so the target opens outside
                    // the WebView.
                    boolean isInterior = uri.getBooleanQueryParameter("isInterior", false);
                    if (isInterior) {
                        if (isAppUrl(jumpUrl)) {
                            view.loadUrl(jumpUrl, HttpHelper.getExtraHeaders());
                        } else {
                            view.loadUrl(jumpUrl);
                        }
                    } else if (jumpUrl != null) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse(jumpUrl));
                        try {
                            startActivity(viewIntent);
                        } catch (ActivityNotFoundException e) {
                            logger.warn("No activity to open jump url.", e);
                        }
                    }
                    return result;
                }
            } else {
                // Unknown app links are consumed without action
                return result;
            }

            if (intent != null) {
                intent.setData(uri);
                startActivity(intent);
                return result;
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup)findViewById(android.R.id.content)).removeView(webView);
        webView.destroy();

        super.onDestroy();
    }

    protected abstract String getUrl();

    private boolean isAppUrl(String url) {
        String baseUrl = getUrl();
        if (url == null || baseUrl == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(baseUrl);
        return target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme());
    }

    private void shareWeixin(ShareAction shareAction, String shareUrl, String shareContent, String shareImageUrl) {
    }
}
