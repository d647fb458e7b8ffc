/*
 * Shares a Guidance item through the channels its base handler dispatches to. The channels
 * overridden here build links from the configured guidance prefix plus the item's id. SMS and the
 * WeChat timeline add tracking parameters per medium, while the system share sends the bare prefix
 * link. Link shortening and image preparation are asynchronous, so the actual send happens inside
 * the innermost callback, once the short URL and then the image file are ready.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;
import android.net.Uri;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.secret.Guidance;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.task.ImageFileHelper;
import com.qualeto.android.mimi.util.ShareLinks;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class GuidanceShare extends ShareHandler {
    private Guidance guidance;

    public GuidanceShare(Activity activity, Guidance guidance) {
        super(activity);
        this.guidance = guidance;
    }

    @Override
    protected void shareBySms() {
        // The tagged link is shortened first. The message, guidance content followed by the short
        // link, is built only once that URL arrives.
        ShareLinks.shortenAndShare(activity, buildShareUrl("user_sms"), new ShareLinks.OnShareUrlListener() {
            @Override
            public void onUrlReady(String url) {
                SmsShare.sendSms(activity, activity.getString(
                        R.string.sms_share_guidance,
                        getContent(), url));
            }
        });
    }

    @Override
    protected void shareToWeixinTimeline() {
        // The link is not shortened here. The image is fetched first and its bytes become the
        // thumbnail, with the content as title and an empty description. The 0 transaction id is
        // replaced by WeixinShare with the current time.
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

    @Override
    protected void shareBySystem() {
        // The steps run strictly nested: shorten the untagged link, then obtain the image file,
        // then hand both to the system chooser with the same text format as the SMS share.
        ShareLinks.shortenAndShare(activity, getSharePrefix(), new ShareLinks.OnShareUrlListener() {
            @Override
            public void onUrlReady(final String url) {
                GuidanceShare.this.sendImage(getImageUrl(), new ImageFileHelper.ShareImageCallback() {
                    @Override
                    public void onImageReady(File shareFile, ImageFileHelper imageFileHelper) {
                        SystemShare.share(activity, getTitle(), Uri.fromFile(shareFile),
                                activity.getString(R.string.sms_share_guidance,
                                        getContent(), url));
                    }
                });
            }
        });
    }

    @Override
    protected String getTitle() {
        return activity.getString(R.string.message_title_share_question);
    }

    @Override
    protected String getContent() {
        return guidance.getContent();
    }

    @Override
    protected String getImageUrl() {
        return guidance.getImageUrl();
    }

    /**
     * Example: prefix "p/" and id "42" give "p/42". The prefix is concatenated as-is, so any
     * separator must already be part of the configured value.
     */
    protected String getSharePrefix() {
        return appConfig.getGuidanceSharePrefix() + guidance.getId();
    }

    @Override
    protected String buildShareUrl(String medium) {
        // The medium names the channel, such as user_sms or weixin_timeline. The tag
        // android_guidance and the null last argument are shared by every guidance link.
        return ShareLinks.appendUtmParams(getSharePrefix(), medium,
                "android_guidance", null);
    }

    @Override
    public String decorateText(String url) {
        return WeiboShare.formatWeiboText(activity, url, getContent(), R.string.weibo_share_guidance);
    }

    @Override
    protected String getEventName() {
        return "guidance";
    }

    /**
     * Seven actions, including SMS and SYSTEM but not CHAT.
     */
    @Override
    protected List<ShareAction> getAllowedActions() {
        return Arrays.asList(ShareAction.QQ, ShareAction.QZONE, ShareAction.WEIXIN_FRIEND,
                ShareAction.WEIXIN_TIMELINE, ShareAction.SINA_WEIBO, ShareAction.SMS, ShareAction.SYSTEM);
    }

}
