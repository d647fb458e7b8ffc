/*
 * Shares a promotion through the base handler's channels, and also offers static red-envelope
 * shares to WeChat that need no instance. Instance shares build links from the configured
 * promotion prefix plus the promotion's share path, and use the promotion's share content as both
 * title and text. The static path tags the link with a medium, android_promotion and red_envelope.
 * It then loads the image and posts through WeixinShare once the file exists.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;
import android.net.Uri;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.secret.Promotion;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.task.ImageFileHelper;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.ShareLinks;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PromotionShare extends ShareHandler {
    private Promotion promotion;

    public PromotionShare(Activity activity, Promotion promotion) {
        super(activity);
        this.promotion = promotion;
    }

    /**
     * Only this entry reports a RED_ENVELOPE event. It does so before the image load, so the event
     * is recorded even if the share never goes out.
     */
    public static void shareRedEnvelopeToFriends(Activity activity, String sharePrefix,
                                                 final String content, final String imageUrl) {
        String url = ShareLinks.appendUtmParams(sharePrefix, "weixin_friends",
                "android_promotion", "red_envelope");
        EventReporter.reportEventWithValue(EventReporter.TrackEvent.RED_ENVELOPE,
                activity.getString(R.string.weixin) + "(仅点击)");
        // The resource id is passed as a nonzero transaction id. WeixinShare therefore keeps it
        // instead of substituting the time, and the friends and timeline paths send different
        // transaction strings.
        sendWeixinMessage(activity, url, content, imageUrl,
                R.id.share_red_envelope_to_weixin_friends);
    }

    public static void sendWeixinMessage(Activity activity,
                                         final String url,
                                         final String shareContent,
                                         final String imageUrl,
                                         final long transactionId) {
        // The share is sent only from onImageReady, once the image file exists. The content is used as
        // both title and description, and this always goes through shareWebpageToTimeline.
        sendImageFor(activity, imageUrl, new ImageFileHelper.ShareImageCallback() {
            @Override
            public void onImageReady(File shareFile, ImageFileHelper imageFileHelper) {
                WeixinShare.getInstance().shareWebpageToTimeline(url,
                        shareContent,
                        shareContent,
                        imageFileHelper.toBytes(shareFile),
                        transactionId);
            }
        });
    }

    /**
     * Same as shareRedEnvelopeToFriends except for the medium and the resource id, and no event is
     * reported.
     */
    public static void shareRedEnvelopeToTimeline(Activity activity,
                                                  String sharePrefix,
                                                  final String content,
                                                  final String imageUrl) {
        String url = ShareLinks.appendUtmParams(sharePrefix, "weixin_timeline",
                "android_promotion", "red_envelope");
        sendWeixinMessage(activity,
                url,
                content, imageUrl,
                R.id.share_red_envelope_to_weixin_timeline);
    }

    @Override
    protected void shareBySms() {
        // The tagged link is shortened first. The SMS text is built from sms_share_promotion only
        // after the short URL arrives.
        ShareLinks.shortenAndShare(activity, buildShareUrl("user_sms"), new ShareLinks.OnShareUrlListener() {
            @Override
            public void onUrlReady(String url) {
                SmsShare.sendSms(activity, activity.getString(
                        R.string.sms_share_promotion,
                        getContent(), url));
            }
        });
    }

    @Override
    protected void shareBySystem() {
        // Shortens the untagged link, loads the share image, then opens the system chooser.
        // getTitle returns the promotion content, so the chooser title and the start of the text
        // are the same string.
        ShareLinks.shortenAndShare(activity, getSharePrefix(), new ShareLinks.OnShareUrlListener() {
            @Override
            public void onUrlReady(final String url) {
                PromotionShare.this.sendImage(getImageUrl(), new ImageFileHelper.ShareImageCallback() {
                    @Override
                    public void onImageReady(File shareFile, ImageFileHelper imageFileHelper) {
                        SystemShare.share(activity, getTitle(), Uri.fromFile(shareFile),
                                activity.getString(R.string.sms_share_promotion,
                                        getContent(), url));
                    }
                });
            }
        });
    }

    @Override
    protected String getImageUrl() {
        // If getShareImage returns null, this line throws NullPointerException.
        return promotion.getShareImage().getUrl();
    }

    @Override
    protected String getTitle() {
        return getContent();
    }

    @Override
    protected String getContent() {
        return promotion.getShareContent();
    }

    protected String getSharePrefix() {
        // The share path is appended directly to the configured prefix, with no separator added.
        return appConfig.getPromotionSharePrefix() + promotion.getSharePath();
    }

    @Override
    protected String buildShareUrl(String medium) {
        return ShareLinks.appendUtmParams(getSharePrefix(), medium,
                "android_promotion", null);
    }

    @Override
    protected String decorateText(String url) {
        return WeiboShare.formatWeiboText(activity, url, getContent(), R.string.weibo_share_promotion);
    }

    @Override
    protected String getEventName() {
        return "sharePromotion";
    }

    @Override
    protected List<ShareAction> getAllowedActions() {
        return Arrays.asList(ShareAction.QQ, ShareAction.QZONE, ShareAction.WEIXIN_FRIEND,
                ShareAction.WEIXIN_TIMELINE, ShareAction.SINA_WEIBO, ShareAction.SMS, ShareAction.SYSTEM);
    }
}
