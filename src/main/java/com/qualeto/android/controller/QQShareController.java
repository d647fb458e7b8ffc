/*
 * Shares the current content to QQ chats or to Qzone through the Tencent connect SDK, picking the
 * target from shareAction. Each public entry point first chooses a thumbnail: the hosted logo for
 * friend shares or when QQ cannot share, none when external storage is missing, and otherwise an
 * image file made by one of the share image tasks. The private overloads then build the SDK bundle
 * and launch the share. The QQ path waits for a shortened link; the Qzone path uses the long UTM
 * link. One lazily created listener reports SDK errors for both.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.tencent.utils.Util;
import com.qualeto.android.controller.task.BaseShareImageTask;
import com.qualeto.android.controller.task.ShareDecodeResImageTask;
import com.qualeto.android.controller.task.ShareRemoteImageTask;
import com.qualeto.android.controller.task.ShareSecretCardImageTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.domain.ShareType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ContextToast;

import java.io.File;
import java.util.ArrayList;

public class QQShareController extends BaseShareOutsideController
{
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String LOGO_URL = "http://cdn.example/resources/logo/app_logo_share_to_qq_v2.jpg";
    /**
     * Created on first use by getQQConnectListener and reused for every later share from this
     * controller.
     */
    private IUiListener qqConnectListener;

    public QQShareController(Activity activity)
    {
        super(activity);
    }

    @Override
    public void share()
    {
        // Any other share action is ignored.
        if (shareAction == ShareAction.QQ)
        {
            shareToQQ();
        }
        else if (shareAction == ShareAction.QZONE)
        {
            shareToQzone();
        }
    }

    private void shareToQQ(final String thumbnailUrl)
    {
        String url = getUtmUrl(ShareAction.QQ, null);
        // The bundle is built only once shortening reports back, so QQ receives the url passed to
        // onFinish, not the long one above.
        shareWithShortenUrl(url, new ShortenUrlCallback()
        {
            @Override
            public void onFinish(String url)
            {
                registerUmengEvent();
                Bundle bundle = new Bundle();
                bundle.putString(QQShare.SHARE_TO_QQ_TITLE, getMessageTitle());
                // A null thumbnail leaves the image key out, so the message goes without a
                // picture.
                if (thumbnailUrl != null)
                {
                    bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, thumbnailUrl);
                }
                bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
                bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, content);
                bundle.putInt("req_type", 1);
                // Hides the option to also post the item to Qzone from the QQ share screen.
                bundle.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);

                // A new share object and token are created for every share.
                com.tencent.connect.share.QQShare qqShare = new com.tencent.connect.share.QQShare(activity, QQAuth.createInstance(QQ_APP_ID, activity.getApplicationContext()).getQQToken());
                qqShare.shareToQQ(activity, bundle, getQQConnectListener());
            }
        });
    }

    public void shareToQQ()
    {
        // Friend shares, and devices whose QQ cannot take a share, use the hosted logo instead of
        // a local file.
        if ((shareType == ShareType.FRIEND) || !Util.isMobileQQSupportShare(activity))
        {
            shareToQQ(LOGO_URL);
        }
        else if (!FileHelper.isExtStorageAvailable())
        {
            // Without external storage no local image is prepared, and the share carries none.
            shareToQQ(null);
        }
        else
        {
            if (shareType == ShareType.GROUP_CHAT)
            {
                // Group chat shares pass imageUrl as it is instead of running a task.
                shareToQQ(imageUrl);
            }
            else
            {
                // The share starts only from onSuccess, with the image file's local path.
                getShareImage(getShareImageCallback(), new BaseShareImageTask.Callback()
                {
                    @Override
                    public void onSuccess(File imageFile, BaseShareImageTask task)
                    {
                        shareToQQ(imageFile.getPath());
                    }
                });
            }
        }
    }

    /**
     * Supplies three image sources. Each one starts a task that hands its file to the callback:
     * the bundled logo decoded to ic_share_logo.jpg, a thumbnail of the secret card, or the remote
     * image at imageUrl.
     */
    private ShareImageCallback getShareImageCallback()
    {
        return new ShareImageCallback()
        {
            @Override
            public void getShareToAppImage(final BaseShareImageTask.Callback callback)
            {
                new ShareDecodeResImageTask(activity).execute("ic_share_logo.jpg", R.drawable.ic_share_logo, callback);
            }

            @Override
            public void getShareToSecretImage(final BaseShareImageTask.Callback callback)
            {
                new ShareSecretCardImageTask(activity).executeThumbnail(secret, null, callback);
            }

            @Override
            public void getCachedImage(BaseShareImageTask.Callback callback)
            {
                new ShareRemoteImageTask(activity).execute(imageUrl, callback);
            }
        };
    }

    private void shareToQzone(final String thumbnailUrl)
    {
        // Unlike the QQ path, the UTM link is used without shortening, and the analytics event
        // fires at once.
        String url = getUtmUrl(ShareAction.QZONE, null);

        registerUmengEvent();
        Bundle bundle = new Bundle();
        bundle.putString("title", getMessageTitle());
        ArrayList<String> imageUrls = new ArrayList<String>();
        // When no thumbnail is given the list stays empty, but the key is always set.
        if (thumbnailUrl != null)
        {
            imageUrls.add(thumbnailUrl);
        }
        bundle.putStringArrayList("imageUrl", imageUrls);
        bundle.putString("targetUrl", url);
        bundle.putString("summary", content);
        bundle.putInt("req_type", 1);

        QzoneShare qzoneShare = new QzoneShare(activity, QQAuth.createInstance(QQ_APP_ID, activity.getApplicationContext()).getQQToken());
        qzoneShare.shareToQzone(activity, bundle, getQQConnectListener());
    }

    public void shareToQzone()
    {
        if ((shareType == ShareType.FRIEND) || !Util.isMobileQQSupportShare(activity))
        {
            shareToQzone(LOGO_URL);
        }
        else if (!FileHelper.isExtStorageAvailable())
        {
            shareToQzone(null);
        }
        else
        {
            // Qzone has no group chat case, so every remaining type goes through the image task.
            getShareImage(getShareImageCallback(), new BaseShareImageTask.Callback()
            {
                @Override
                public void onSuccess(File imageFile, BaseShareImageTask task)
                {
                    shareToQzone(imageFile.getPath());
                }
            });
        }
    }

    /**
     * Cancel and completion are ignored; errors are logged and shown as a toast.
     */
    private IUiListener getQQConnectListener()
    {
        if (qqConnectListener == null)
        {
            qqConnectListener = new IUiListener()
            {
                @Override
                public void onCancel()
                {
                }

                @Override
                public void onComplete(Object response)
                {
                }

                @Override
                public void onError(UiError e)
                {
                    logger.error(e.errorMessage);
                    ContextToast.show(activity, R.string.toast_share_to_qq_qzone_failed, Toast.LENGTH_SHORT);
                }
            };
        }
        return qqConnectListener;
    }
}
