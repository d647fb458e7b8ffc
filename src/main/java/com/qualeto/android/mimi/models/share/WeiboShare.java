/*
 * Posts text and an optional local image to Sina Weibo through its SDK. sendWeiboShare creates and
 * registers the API object, then runs canShareToWeibo. That check shows a toast explaining the
 * first failed condition and returns false; only after it passes is a multi-message request built
 * and sent. The static helpers format Weibo text, cutting the content to a width budget before a
 * string resource combines it with the link.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.ApiUtils;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.ToastHelper;

public class WeiboShare {
    private IWeiboShareAPI weiboApi;

    /**
     * Creates a fresh API object on each call. canShareToWeibo reads weiboApi, so this must run
     * before it.
     */
    private void initApi(Activity activity) {
        weiboApi = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY", false);
        weiboApi.registerApp();
    }

    public boolean canShareToWeibo(Activity context) {
        // When registerApp succeeds, the install, info and signature checks are skipped and only
        // the version check runs.
        boolean result = false;
        // 当前应用注册到微博

        if (!weiboApi.registerApp()) {
            // 微博客户端未安装时，区分是否装了不支持的微博专业版
            if (!weiboApi.isWeiboAppInstalled()) {
                // The Weibo app is missing: the toast differs depending on whether the pro package
                // is present, and the result is false either way.
                try {
                    context.getPackageManager().getPackageInfo(
                            "com.sina.weibopro", PackageManager.GET_ACTIVITIES);
                    ToastHelper.showResText(context, R.string.toast_weibo_pro_not_supported,
                            Toast.LENGTH_SHORT);
                } catch (PackageManager.NameNotFoundException e) {
                    ToastHelper.showResText(context, R.string.toast_weibo_not_installed,
                            Toast.LENGTH_SHORT);
                }
                return result;
            }
            // 获取微博客户端相关信息
            ApiUtils.WeiboInfo info = ApiUtils.queryWeiboInfo(context);
            if (info == null) {
                ToastHelper.showResText(context, R.string.toast_check_weibo_failed,
                        Toast.LENGTH_SHORT);
                return result;
            }
            // 检查微博客户端环境是否正常
            if (!ApiUtils.validateWeiboSign(context, info.packageName)) {
                ToastHelper.showResText(context, R.string.toast_weibo_not_valid,
                        Toast.LENGTH_SHORT);
                return result;
            }
        }
        // 如果当前的微博客户端版本支持SDK
        if (weiboApi.getWeiboAppSupportAPI() < 10351) {
            // An API level below 10351 gets a toast and false. This check runs on both branches
            // above.
            ToastHelper.showResText(context, R.string.toast_weibosdk_not_support, Toast.LENGTH_SHORT);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * imagePath may be null for a text-only post. decoratedText is sent as given, so any
     * truncation must happen beforehand.
     */
    public void sendWeiboShare(Activity activity, String imagePath, String decoratedText) {
        initApi(activity);
        if (canShareToWeibo(activity)) {
            WeiboMultiMessage message = new WeiboMultiMessage();
            TextObject textObject = new TextObject();
            textObject.text = decoratedText;
            message.textObject = textObject;
            if (imagePath != null) {
                ImageObject imageObject = new ImageObject();
                imageObject.imagePath = imagePath;
                message.imageObject = imageObject;
            }
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // The current time in milliseconds serves as the request's transaction id.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = message;
            weiboApi.sendRequest(request);
        }
    }

    /**
     * The content is cut to 160 width units before being placed in the resource string with the
     * url, so the link itself is never cut.
     */
    public static String formatWeiboText(Activity activity, String url, String text, int resId) {
        return activity.getString(resId,
                truncateText(text, 160), url);
    }

    // 按字节宽度截断：ASCII 字符计 1，其余字符计 2
    public static String truncateText(String inputString, int limit) {
        // Example: limit 3 and "ab中文". a and b use 2 units, and 中 would make 4, so the loop stops
        // and the result is "ab...". The ellipsis is added outside the limit. An empty string
        // returns empty, and null input throws.
        StringBuilder result = new StringBuilder();
        int length = 0;
        int maxLength = limit;
        for (int i = 0; i < inputString.length(); i++) {
            int charSize = (inputString.charAt(i) < 0x80) ? 1 : 2;
            // Stops at the first character that does not fit, even if later ASCII characters would
            // fit.
            if (length + charSize <= maxLength) {
                result.append(inputString.charAt(i));
                length += charSize;
            } else {
                break;
            }
        }
        if (inputString.length() > result.length()) {
            result.append("...");
        }
        return result.toString();
    }
}
