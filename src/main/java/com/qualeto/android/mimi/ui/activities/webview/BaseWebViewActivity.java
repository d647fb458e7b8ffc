/*
 * Base for web screens, where each subclass supplies the first page through getPageUrl. onCreate
 * configures the WebView and installs a chrome client for page titles and file choosers. It also
 * installs a view client that routes the app's own URL scheme to native screens, copies the user's
 * session cookie into the WebView cookie store for the server base URL, and loads the page. File
 * chooser requests of both the old and new WebView APIs park their callback in a field and show a
 * camera or album dialog. The callback is answered in onImageSelected, or with null on cancel.
 * Back walks the WebView history before leaving the screen.
 */
package com.qualeto.android.mimi.ui.activities.webview;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.ServerSwitcher;
import com.qualeto.android.mimi.ui.activities.BaseImageHandlerActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatInfoGuestActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.mimi.ui.activities.share.InviteActivity;
import com.qualeto.android.mimi.util.EventReporter;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseWebViewActivity extends BaseImageHandlerActivity implements DownloadListener {
    private static final Logger logger = LoggerFactory.getLogger(BaseWebViewActivity.class);

    private WebView webView;
    /**
     * Pending file chooser callbacks, one for each WebView API. Each is nulled once answered so it
     * is never called twice.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> filePathCallback;
    private AlertDialog chooserDialog;

    /**
     * The dialog is built once and reused; item 0 is the camera and item 1 the album, in the order
     * of the choose_image_from array.
     */
    private AlertDialog createChooserDialog() {
        if (chooserDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_select_image);
            builder.setItems(R.array.choose_image_from, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // The chosen image comes back through onImageSelected.
                            clickOnCamera(null);
                            break;
                        case 1:
                            clickOnAlbum(null);
                            break;
                        default:
                            break;
                    }
                }
            });
            // On cancel each pending callback is answered with null, so the page's file input is
            // released and not left waiting.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                }
            });
            chooserDialog = builder.create();
        }
        return chooserDialog;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_web_view);
        getActionBarHelper().setHomeIcon(R.drawable.ic_action_close);
        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
        webView.setDownloadListener(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setNeedInitialFocus(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // A WebView keeps only the last chrome client set, so this client replaces the title-only
        // one above and must repeat its title handling.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }

            // These openFileChooser methods are not overrides; older WebView versions call them by
            // name, and all three lead here.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;

                createChooserDialog().show();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(final ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                BaseWebViewActivity.this.filePathCallback = filePathCallback;
                createChooserDialog().show();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // App-scheme URLs are handled first; any other URL falls through to the default
                // handling and loads in this view.
                boolean ret = shouldOverrideCustomUrl(view, url);
                if(!ret) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return ret;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setProgressBarIndeterminateVisibility(false);
                // RESULT_OK is set only when a caller started this screen for a result.
                if (getCallingActivity() != null) {
                    setResult(RESULT_OK);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // A missing cookie is reported, but setCookie still runs with it.
            String cookie = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
            if (cookie == null || cookie.length() == 0) {
                EventReporter.reportEventWithValue(EventReporter.TrackEvent.WEB_VIEW_SET_COOKIE_ERROR, "Cookie为null");
            }
            // the session goes with the pages of the server the server switcher names
            AppModels.getInstance().getServerSwitcher();
            cookieManager.setCookie(ServerSwitcher.getBaseUrl(), cookie);

            // Before Lollipop cookies are persisted through CookieSyncManager; later versions
            // flush the CookieManager instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(this);
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }

        } catch (Exception e) {
            logger.error("Fail to set cookie.", e);
            EventReporter.reportEventWithValue(EventReporter.TrackEvent.WEB_VIEW_SET_COOKIE_ERROR, "WebView设置Cookie失败");
        }
        webView.loadUrl(getPageUrl());
    }

    /**
     * Returns true when the URL was consumed. Only the wmmimi scheme is handled. The secret,
     * friend and group hosts open a native screen with the whole URI as its data. The common host
     * with the /jumpUrl path opens the url query parameter, either in this view when isInterior is
     * true or in an external app. The common host with any other path returns false and loads
     * normally.
     */
    protected boolean shouldOverrideCustomUrl(final WebView view, String url) {
        boolean ret = false;
        Uri uri = Uri.parse(url);
        if ("wmmimi".equals(uri.getScheme())) {
            Intent intent = null;
            final String host = uri.getHost();
            if ("secret".equals(host)) {
                ret = true;
                intent = new Intent(this, SecretActivity.class);
            } else if ("friend".equals(host)) {
                ret = true;
                intent = new Intent(this, InviteActivity.class);
            } else if("group".equals(host)) {
                ret = true;
                intent = new Intent(this, GroupChatInfoGuestActivity.class);
            } else if ("common".equals(host)) {
                if("/jumpUrl".equals(uri.getPath())) {
                    ret = true;
                    String jumpUrl = uri.getQueryParameter("url");
                    boolean isInterior = uri.getBooleanQueryParameter("isInterior", false);
                    if(isInterior) {
                        // The app's HTTP headers are attached only to URLs that point at the
                        // configured server, so they are not sent to other sites.
                        if (isServerUrl(jumpUrl)) {
                            view.loadUrl(jumpUrl, AppModels.getInstance().getHttpHelper().getHeaders());
                        } else {
                            view.loadUrl(jumpUrl);
                        }
                    } else if (jumpUrl != null) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse(jumpUrl));
                        // With no app to take the URL, the jump is logged and dropped, but still
                        // counts as consumed.
                        try {
                            startActivity(viewIntent);
                        } catch (ActivityNotFoundException e) {
                            logger.warn("No activity to open jump url.", e);
                        }
                    }
                }
            } else {
                // Unknown hosts of the app scheme are consumed without action
                ret = true;
            }

            if (intent != null) {
                intent.setData(uri);
                startActivity(intent);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * True only when the host equals the base URL's host, ignoring case, and the scheme is https
     * or the base URL's scheme. For example, with an http base on a given host, an https URL on
     * that host passes, while any URL on another host fails.
     */
    private boolean isServerUrl(String url) {
        if (url == null) {
            return false;
        }
        AppModels.getInstance().getServerSwitcher();
        Uri base = Uri.parse(ServerSwitcher.getBaseUrl());
        Uri target = Uri.parse(url);
        String host = target.getHost();
        String scheme = target.getScheme();
        if (host == null || scheme == null || !host.equalsIgnoreCase(base.getHost())) {
            return false;
        }
        return "https".equalsIgnoreCase(scheme) || scheme.equalsIgnoreCase(base.getScheme());
    }

    protected abstract String getPageUrl();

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
        ((ViewGroup) findViewById(android.R.id.content)).removeView(webView);

        webView.destroy();
        super.onDestroy();
    }

    /**
     * One image answers whichever callback is pending; the newer API gets a one-element array.
     */
    @Override
    protected void onImageSelected(String path) {
        super.onImageSelected(path);
        Uri uri = Uri.fromFile(new File(path));
        if (filePathCallback != null) {
            final Uri[] uris = new Uri[]{
                    uri
            };

            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        }

        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(uri);
            uploadMessage = null;
        }
    }
}
