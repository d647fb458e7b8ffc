/*
 * Sends webpage links to WeChat chats or the timeline through one lazily created wrapper around
 * the WeChat SDK API, registered with the app id on creation. The public share methods first run
 * availability checks that show a toast on failure and notify an optional callback. They then
 * replace a 0 transaction id with the current time and pass everything to sendWebpage. sendWebpage
 * builds a webpage message with title, description and thumbnail bytes. Friend shares also carry
 * the user's phone number on the link.
 */
package com.qualeto.android.mimi.models.share;

import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.util.ToastHelper;

public class WeixinShare {
    /**
     * Built with the application instance when the singleton is created, so it lives as long as
     * that instance.
     */
    private IWXAPI api = WXAPIFactory.createWXAPI(
            MainApplication.getInstance(), "YOUR_WEIXIN_APP_ID", true);

    private static WeixinShare instance = null;

    /**
     * Lets callers react when WeChat cannot take the share. The toasts are shown whether or not a
     * callback is given.
     */
    public static interface ShareFailureCallback {
        void onUnavailable();
    }


    private WeixinShare() {
        api.registerApp("YOUR_WEIXIN_APP_ID");
    }

    public static WeixinShare getInstance() {
        if (instance == null) {
            instance = new WeixinShare();
        }
        return instance;
    }

    /**
     * Joins with & rather than ?, so the url is expected to carry a query already. Example:
     * "…?a=1" with number 123 becomes "…?a=1&pno=123". A null number leaves the url unchanged.
     */
    public String appendPhoneParam(String url) {
        String pno = AppModels.getInstance().getUserService().getAppUserInfo().getPhoneNumber();
        if (pno != null) {
            url+= "&pno="+pno;
        }
        return url;
    }

    public boolean isWeixinAvailable() {
        // Short-circuits: when the install check fails, the API check is skipped, so at most one
        // toast appears.
        return checkInstalled() && checkApiSupported();
    }

    public boolean isWeixinInstalled() {
        return checkInstalled();
    }

    private boolean checkInstalled() {
        boolean result = true;
        // Fails only when registration fails and the app is reported missing; a successful
        // registerApp counts as installed.
        if (!api.registerApp("YOUR_WEIXIN_APP_ID") && !api.isWXAppInstalled()) {
            ToastHelper.showResText(MainApplication.getInstance(), R.string.toast_weixin_not_installed, Toast.LENGTH_SHORT);
            result = false;
        }
        return result;
    }

    private boolean checkApiSupported() {
        boolean result = api.isWXAppSupportAPI();
        if (!result) {
            ToastHelper.showResText(MainApplication.getInstance(), R.string.toast_weixin_version_not_support, Toast.LENGTH_SHORT);
        }
        return result;
    }

    public void shareWebpageToFriend(String shareUrl,
                                     String title, String subtitle, byte[] thumb,
                                     long transactionId, ShareFailureCallback callback) {
        // Friend shares check installation only, not API support. The callback may be null and is
        // called only when WeChat is not installed.
        if (!isWeixinInstalled()) {
            if (callback != null) {
                callback.onUnavailable();
            }
        } else {
            // 0 means no transaction id was given, so the current time is used as the transaction
            // instead.
            if (transactionId == 0) {
                transactionId = System.currentTimeMillis();
            }
            sendWebpage(title, subtitle, thumb, SendMessageToWX.Req.WXSceneSession, appendPhoneParam(shareUrl), transactionId);
        }
    }

    /**
     * Passes no callback, so a failure surfaces only as a toast. The link gets no phone parameter.
     */
    public void shareWebpageToTimeline(String shareUrl,
                                       String title, String subtitle, byte[] thumb,
                                       long transactionId) {
        shareWebpage(shareUrl, title, subtitle, thumb, transactionId, null);
    }

    /**
     * Always targets the timeline scene and needs both installation and API support, unlike
     * shareWebpageToFriend, which checks installation only.
     */
    public void shareWebpage(String shareUrl, String title, String subtitle, byte[] thumb, long transactionId, ShareFailureCallback callback) {
        if (!isWeixinAvailable()) {
            if (callback != null) {
                callback.onUnavailable();
            }
        } else {
            if (transactionId == 0) {
                transactionId = System.currentTimeMillis();
            }
            sendWebpage(title, subtitle, thumb, SendMessageToWX.Req.WXSceneTimeline, shareUrl, transactionId);
        }
    }

    /**
     * Title, description and thumbnail go on the media message, and the url goes on its webpage
     * object.
     */
    private void sendWebpage(String title, String subtitle, byte[] thumb, int targetScene, String url, long transactionId) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.title = title;
        mediaMessage.description = subtitle;
        mediaMessage.thumbData = thumb;
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        mediaMessage.mediaObject = webpageObject;
        req.message = mediaMessage;
        // The transaction id, or the timestamp that replaced 0, becomes the transaction string of the
        // request.
        req.transaction = String.valueOf(transactionId);
        req.scene = targetScene;
        api.sendReq(req);
    }
}
