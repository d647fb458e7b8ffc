/*
 * Describes each kind of content that can be shared. Each kind fixes the share dialog title, the
 * text resources for weibo, sms and the weixin timeline, a umeng click event id and a utm medium.
 * Callers pick a constant and read the value they need for the chosen target through its accessor.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.mimi.R;

public enum ShareType {
    QUESTION(R.string.dialog_title_share_question, R.string.weibo_share_question, R.string.sms_share_question, R.string.weixin_timeline_title_share_question, "guidance", "android_guidance"), 
    SECRET(R.string.dialog_title_share_secret, R.string.weibo_share_secret, R.string.sms_share_secret, R.string.weixin_timeline_title_share_secret, "secret_share", "android_secret_share"), 
    /**
     * A 0 stands where a kind has no such resource, and FRIEND_IMPRESSION has 0 in all four. Code
     * that resolves these ids has to treat 0 as absent, since 0 names no Android resource.
     */
    FRIEND(R.string.dialog_title_share_add_friends, 0, R.string.sms_share_app, 0, "addFriend", "android_addFriend"), 
    GROUP_CHAT(R.string.dialog_title_share_group_chat, 0, 0, 0, "shareGroupChat", "android_shareGroupChat"), 
    FRIEND_IMPRESSION(0, 0, 0, 0, "shareFriendImpression", "android_friendImpression"),
    PROMOTION(R.string.dialog_title_share_promotion, R.string.weibo_share_promotion, R.string.sms_share_promotion, 0, "sharePromotion", "android_promotion"); 
    
    private final int dialogTitleId;
    private final int weiboMessageResId;
    private final int smsMessageResId;
    private final int weixinTimelineMessageResId;
    private final String umengClickEventId;
    private final String utmMedium;

    /**
     * Argument order: dialog title, weibo text, sms text, weixin timeline title, then the umeng
     * click event id and the utm medium. All fields are final.
     */
    ShareType(int dialogTitleId, int weiboMessageResId, int smsMessageResId, int weixinTimelineMessageResId, String umengClickEventId, String utmMedium) {
        this.dialogTitleId = dialogTitleId;
        this.weiboMessageResId = weiboMessageResId;
        this.smsMessageResId = smsMessageResId;
        this.weixinTimelineMessageResId = weixinTimelineMessageResId;
        this.umengClickEventId = umengClickEventId;
        this.utmMedium = utmMedium;
    }

    public int weiboMessageResId() {
        return weiboMessageResId;
    }

    public int smsMessageResId() {
        return smsMessageResId;
    }

    public int weixinTimelineMessageResId() {
        return weixinTimelineMessageResId;
    }
    
    public String umengClickEventId() {
        return umengClickEventId;
    }

    public String utmMedium() {
        return utmMedium;
    }

    public int dialogTitleId() {
        return dialogTitleId;
    }
    
}
