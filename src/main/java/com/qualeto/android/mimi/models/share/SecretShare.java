/*
 * Shares a Secret post to external apps and to in-app chat. For Weibo and the system share, it
 * shortens a link and then renders a share picture from the secret and the Bitmap given at
 * construction. The send happens only when the rendered file is ready. The WeChat timeline share
 * uses the secret's own image URL, or a random template when there is none. Weibo and WeChat text
 * is the content with emoticons turned into plain text, while the system share and chat pass the
 * raw content.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.task.ImageFileHelper;
import com.qualeto.android.mimi.task.ShareImageRenderer;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.util.ShareLinks;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class SecretShare extends ShareHandler {
    private Secret secret;
    /**
     * The picture handed to ShareImageRenderer along with the secret. Only the Weibo and system
     * shares use it.
     */
    private Bitmap image;

    public SecretShare(Secret secret, Activity activity, Bitmap image) {
        super(activity);
        this.secret = secret;
        this.image = image;
    }

    @Override
    public void shareToWeibo() {
        // The tagged link is shortened. The inner url parameter, which is the short one, shadows
        // this local, so the decorated text carries the short link.
        String url = buildShareUrl("weibo");
        ShareLinks.shortenAndShare(activity, url, new ShareLinks.OnShareUrlListener() {
            @Override
            public void onUrlReady(final String url) {
                new ShareImageRenderer(activity).render(
                        secret, image,
                        new ImageFileHelper.ShareImageCallback() {
                            @Override
                            public void onImageReady(File shareFile, ImageFileHelper imageFileHelper) {
                                // The rendered file's path becomes the Weibo image. decorateText
                                // truncates the content before adding the link.
                                new WeiboShare().sendWeiboShare(activity, shareFile.getPath(), decorateText(url));
                            }
                        });
            }
        });
    }

    @Override
    protected void shareToWeixinTimeline() {
        sendImage(getImageUrl(), new ImageFileHelper.ShareImageCallback() {
            @Override
            public void onImageReady(File shareFile, ImageFileHelper imageFileHelper) {
                WeixinShare.getInstance().shareWebpageToTimeline(buildShareUrl("weixin_timeline"),
                        getContent(),
                        "",
                        imageFileHelper.toBytes(shareFile),
                        0);
            }
        });
    }

    /**
     * Opens the in-app chat picker instead of an external app. It passes the id, the raw content
     * and the image URL in SecretShareParams.
     */
    @Override
    public void shareToChat() {
        ChatShare chatShare = new ChatShare(activity);
        chatShare.share(new ChatShare.SecretShareParams(
                secret.getId(),
                secret.getContent(),
                secret.getImageUrl()));
    }

    @Override
    public void shareBySystem() {
        ShareLinks.shortenAndShare(activity, getSharePrefix(), new ShareLinks.OnShareUrlListener() {
            @Override
            public void onUrlReady(final String url) {
                new ShareImageRenderer(activity).render(
                        secret, image,
                        new ImageFileHelper.ShareImageCallback() {
                            @Override
                            public void onImageReady(File shareFile, ImageFileHelper imageFileHelper) {
                                // The title is empty, and the text uses the raw secret content
                                // rather than the plain-text form from getContent.
                                SystemShare.share(activity, "", Uri.fromFile(shareFile),
                                        activity.getString(R.string.sms_share_secret,
                                                secret.getContent(), url));
                            }
                        });
            }
        });
    }

    @Override
    protected String getTitle() {
        return activity.getString(R.string.message_title_share_secret);
    }

    @Override
    protected String getContent() {
        return EmoticonHelper.toPlainText(secret.getContent());
    }

    @Override
    protected String getImageUrl() {
        Image image = secret.getImage();
        // Without an attached image, a template path is chosen at random, so repeated shares of
        // the same secret may show different thumbnails.
        return image != null ? image.getUrl() : ShareLinks.randomTemplatePath();
    }

    @Override
    protected String buildShareUrl(String medium) {
        return ShareLinks.appendUtmParams(getSharePrefix(), medium,
                "android_secret_share", null);
    }

    protected String getSharePrefix() {
        return appConfig.getSecretSharePrefix() + secret.getId();
    }

    @Override
    public String decorateText(String url) {
        return WeiboShare.formatWeiboText(activity, url, getContent(), R.string.weibo_share_secret);
    }

    @Override
    protected String getEventName() {
        return "secret_share";
    }

    /**
     * CHAT takes the place of SMS in this list of seven.
     */
    @Override
    protected List<ShareAction> getAllowedActions() {
        return Arrays.asList(ShareAction.QQ, ShareAction.QZONE, ShareAction.WEIXIN_FRIEND,
                ShareAction.WEIXIN_TIMELINE, ShareAction.SINA_WEIBO, ShareAction.CHAT, ShareAction.SYSTEM);
    }

}
