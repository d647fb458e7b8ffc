/*
 * Supplies the content of a generic friend invitation to the inherited share flow: a randomly
 * chosen title template filled with the user's friend count, an empty body, no image URL, and a
 * link made of the configured invitation URL plus a share token. shareToWeixinFriends skips any
 * action choice and sends the page straight to a Weixin friend chat, tagging the send with a
 * transaction id that WXEntryActivity.onResp later matches.
 */
package com.qualeto.android.mimi.ui.widgets.share;

import android.app.Activity;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.share.ShareHandler;
import com.qualeto.android.mimi.models.share.WeixinShare;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.task.ImageFileHelper;
import com.qualeto.android.mimi.util.ShareLinks;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class InvitationShare extends ShareHandler {
    public InvitationShare(Activity activity) {
        super(activity);
    }

    @Override
    protected String getTitle() {
        // The array must hold at least one template, since Random.nextInt(0) throws; counts of 3
        // or more are inserted as digits, e.g. 12 gives "12".
        String[] titles = activity.getResources().getStringArray(R.array.share_template_invitation_title);
        int count = modelRegistry.getUserSettingsCache().getFriendCount();
        // small counts are replaced by a vague "几" in the title
        return String.format(titles[new Random().nextInt(titles.length)], count < 3 ? "几" : String.valueOf(count));
    }

    @Override
    protected String getContent() {
        return "";
    }

    @Override
    protected String getImageUrl() {
        return null;
    }

    @Override
    protected String buildShareUrl(String source) {
        return ShareLinks.appendUtmParams(buildInvitationUrl(), source, "android_invitation", null);
    }

    protected String buildInvitationUrl() {
        PreferenceStore preferenceStore = AppModels.getInstance().getPreferenceStore();
        // The token is the stored phoneNumber value; if none is stored, the null default is
        // concatenated as the literal text null.
        String shareTokenValue = preferenceStore.getUserValue(String.class, "phoneNumber", null);

        String invitationShareUrl = appConfig.getInvitationShareUrl();
        return invitationShareUrl+"?shareToken=" + shareTokenValue;
    }

    @Override
    protected List<ShareAction> getAllowedActions() {
        return Arrays.asList(ShareAction.QQ, ShareAction.QZONE, ShareAction.WEIXIN_TIMELINE, ShareAction.WEIXIN_FRIEND);
    }

    @Override
    protected String getEventName() {
        return "invitation";
    }

    public void shareToWeixinFriends(final int transactionId, final WeixinShare.ShareFailureCallback callback) {
        sendImage(getImageUrl(), new ImageFileHelper.ShareImageCallback() {
            @Override
            public void onImageReady(File imageFile, ImageFileHelper imageFileHelper) {
                // The title is recomputed here, so its random template may differ from one
                // produced by another call.
                WeixinShare.getInstance().shareWebpageToFriend(buildShareUrl("weixin_friends"), getTitle(), null, imageFileHelper.toBytes(imageFile), transactionId, callback);
            }
        });
    }
}
