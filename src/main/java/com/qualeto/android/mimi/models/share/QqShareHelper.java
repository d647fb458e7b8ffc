/*
 * Sends shares to QQ chats and to Qzone through the Tencent SDK, reached through one lazily
 * created instance. Each call first checks that the installed QQ supports sharing, and shows a
 * toast instead when it does not. Otherwise it fills a Bundle with title, image, target link and
 * summary and hands it to a newly built share object. All shares report to the same cached
 * listener, which reacts only to errors.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.tencent.utils.Util;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.util.ToastHelper;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QqShareHelper {
    protected final static Logger LOG = LoggerFactory.getLogger(QqShareHelper.class);
    /**
     * Created on first use by getShareListener, then reused for every QQ and Qzone share.
     */
    private IUiListener shareListener;

    private static QqShareHelper instance = null;

    private QqShareHelper() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static QqShareHelper getInstance() {
        if (instance == null) {
            instance = new QqShareHelper();
        }
        return instance;
    }

    public boolean isQqAvailable(Activity activity) {
        return Util.isMobileQQSupportShare(activity);
    }

    /**
     * Parameter order is image, title, link, summary, then activity. A null imageUrl leaves the
     * image key out instead of storing null.
     */
    public void shareToQq(String imageUrl, String title, String url, String summary, Activity activity) {
        if (!isQqAvailable(activity)) {
            ToastHelper.showResText(activity, R.string.toast_qq_not_supported, Toast.LENGTH_SHORT);
        } else {
            //使用QQ分享
            Bundle params = new Bundle();
            /** 分享的标题 */
            params.putString("title", title);
            /** 分享的图片URL */
            if (imageUrl != null) {
                params.putString("imageUrl", imageUrl);
            }
            /** 这条分享消息被好友点击后的跳转URL。 */
            params.putString("targetUrl", url);
            /** 分享的消息摘要 */
            params.putString("summary", summary);
            params.putInt("req_type", 1);
            // This flag hides the Qzone entry in the QQ share panel.
            params.putInt("cflag", QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);

            // A new share object and token are built on every call, from the app id and the
            // application context.
            QQShare share = new QQShare(activity,
                    QQAuth.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext()).getQQToken());
            share.shareToQQ(activity, params, getShareListener());
        }
    }

    public void shareToQzone(String imageUrl, String title, String url, String summary, Activity activity) {
        if (!isQqAvailable(activity)) {
            ToastHelper.showResText(activity, R.string.toast_qq_not_supported, Toast.LENGTH_SHORT);
        } else {
            Bundle params = new Bundle();
            /** 分享的标题 */
            params.putString("title", title);
            /** 分享的图片URL */
            ArrayList<String> urls = new ArrayList<String>();
            // Qzone takes a list of image URLs. A null imageUrl yields an empty list, so the key
            // is always present.
            if (imageUrl != null) {
                urls.add(imageUrl);
            }
            params.putStringArrayList("imageUrl", urls);
            /** 这条分享消息被好友点击后的跳转URL。 */
            params.putString("targetUrl", url);
            /** 分享的消息摘要 */
            params.putString("summary", summary);
            // Uses the same req_type value as the QQ path, but Qzone gets no cflag.
            params.putInt("req_type", 1);

            QzoneShare share = new QzoneShare(activity,
                    QQAuth.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext()).getQQToken());
            share.shareToQzone(activity, params, getShareListener());
        }
    }

    /**
     * Builds one listener on the first call. Completion and cancel are ignored; only errors are
     * logged and shown.
     */
    public IUiListener getShareListener() {
        if (shareListener == null) {
            shareListener = new IUiListener() {
                @Override
                public void onComplete(Object o) {

                }

                @Override
                public void onError(UiError error) {
                    LOG.error(error.errorMessage);
                    // The toast uses the application instance, since the listener is shared across
                    // calls and holds no activity.
                    ToastHelper.showResText(MainApplication.getInstance(),
                            R.string.toast_share_to_qq_qzone_failed, Toast.LENGTH_SHORT);
                }

                @Override
                public void onCancel() {

                }
            };
        }
        return shareListener;
    }
}
