/*
 * Hosts a promotion web page and intercepts the custom "wmmimi" links the page triggers. The
 * launching intent carries the page address, which getPageUrl reads once and caches.
 * shouldOverrideCustomUrl parses each intercepted link and either passes a share request to
 * PromotionShare or loads a jump target in the same view. It sends the app's HTTP headers only
 * when that target shares the page's host.
 */
package com.qualeto.android.mimi.ui.activities.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.share.PromotionShare;
import com.qualeto.android.mimi.util.ThreadUtils;

import org.apache.commons.lang.StringUtils;

public class WeixinPromotionWebViewActivity extends BaseWebViewActivity {

    /**
     * Filled lazily from the "url" extra by getPageUrl, and null until the first call.
     */
    private String url;

    /**
     * The page address travels in the "url" extra, which getPageUrl reads back.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WeixinPromotionWebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reset runs 200 ms after creation and writes 0 under the unread red-envelope key
        // through the inherited settingsStore.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                settingsStore.saveUserValue(0L, "unread_new_red_envelope_count");
            }
        }, 200L);
    }

    @Override
    protected boolean shouldOverrideCustomUrl(WebView view, String urlString) {
        boolean consumeShouldOverrideUrlLoading = true;

        Uri uri = Uri.parse(urlString);
        String scheme = uri.getScheme();

        // Only the wmmimi scheme is handled here; any other link returns false, so the default
        // handling applies.
        if ("wmmimi".equals(scheme)) {
            String host = uri.getHost();
            // share
            if ("share".equals(host)) {
                String shareUrl = uri.getQueryParameter("url");
                String shareTypeString = uri.getQueryParameter("shareType");
                String content = uri.getQueryParameter("shareContent");
                String imgUrl = uri.getQueryParameter("shareImg");
                // The name check before valueOf stops a missing or unknown shareType from
                // throwing; a share link of any other type falls through to return false.
                if (StringUtils.equals(shareTypeString, ShareAction.WEIXIN_FRIEND.name())
                        || StringUtils.equals(shareTypeString, ShareAction.WEIXIN_TIMELINE.name())) {
                    ShareAction shareAction = ShareAction.valueOf(shareTypeString);
                    shareTo(shareAction, shareUrl, content, imgUrl);
                    return consumeShouldOverrideUrlLoading;
                }

                // common
            } else if ("common".equals(host) && "/jumpUrl".equals(uri.getPath())) {
                String jumpUrl = uri.getQueryParameter("url");
                // isInterior defaults to false, and a non-interior jump is still consumed without
                // anything being loaded.
                boolean isInterior = uri.getBooleanQueryParameter("isInterior", false);
                if (isInterior) {
                    // For example, an https target whose host differs from the page's only in
                    // letter case gets the headers, while a non-http target never does.
                    if (isSameHost(jumpUrl, getPageUrl())) {
                        view.loadUrl(jumpUrl, AppModels.getInstance().getHttpHelper().getHeaders());
                    } else {
                        view.loadUrl(jumpUrl);
                    }
                }
                return consumeShouldOverrideUrlLoading;
            }
        }

        return false;
    }

    /**
     * Returns true only for an http or https target whose host equals the base's host, ignoring
     * case; null inputs or a hostless target give false.
     */
    private static boolean isSameHost(String target, String base) {
        if (target == null || base == null) {
            return false;
        }
        Uri targetUri = Uri.parse(target);
        String scheme = targetUri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = targetUri.getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(base).getHost());
    }

    private void shareTo(ShareAction shareAction, String url, String content, String imgUrl) {
        if (shareAction == ShareAction.WEIXIN_FRIEND) {
            PromotionShare.shareRedEnvelopeToFriends(this, url, content, imgUrl);
        } else {
            PromotionShare.shareRedEnvelopeToTimeline(this, url, content, imgUrl);
        }
    }

    @Override
    protected String getPageUrl() {
        // A missing extra stays null and is read again on the next call.
        if (url == null) {
            url = getIntent().getStringExtra("url");
        }
        return url;
    }
}
