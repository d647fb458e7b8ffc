/*
 * Describes each kind of shareable content: the share dialog title, the message texts for weibo,
 * sms and weixin timeline, a click event id and a UTM medium tag. All values are fixed per
 * constant and exposed only through accessors.
 */
package com.qualeto.android.mimi.models.entities.share;

import com.qualeto.android.mimi.R;

public enum ShareType {
	GUIDANCE(R.string.dialog_title_share_guidance, R.string.weibo_share_guidance, R.string.sms_share_guidance, R.string.weixin_timeline_title_share_guidance, "guidance", "android_guidance"),
	SECRET(R.string.dialog_title_share_secret, R.string.weibo_share_secret, R.string.sms_share_secret, R.string.weixin_timeline_title_share_secret, "secret_share", "android_secret_share"),
	/**
	 * A 0 here means the content has no text for that channel; FRIEND, for example, has only a
	 * dialog title and an SMS message.
	 */
	FRIEND(R.string.dialog_title_share_add_friends, 0, R.string.sms_share_app, 0, "addFriend", "android_addFriend"),
	GROUP_CHAT(R.string.dialog_title_share_group_chat, 0, 0, 0, "shareGroupChat", "android_shareGroupChat"),
	/**
	 * FRIEND_IMPRESSION sets every resource id to 0, including the dialog title, so it carries
	 * only its two strings.
	 */
	FRIEND_IMPRESSION(0, 0, 0, 0, "shareFriendImpression", "android_friendImpression"),
	PROMOTION(R.string.dialog_title_share_promotion, R.string.weibo_share_promotion, R.string.sms_share_promotion, 0, "sharePromotion", "android_promotion"),
	CIRCLE(R.string.dialog_title_share_circle, 0, 0, 0, "circle_share", "android_circle_share"),
	POLL(R.string.dialog_title_share_poll, R.string.weibo_share_poll, 0, 0, "poll_share", "android_poll_share");
	
	private final int dialogTitleId;
	private final int weiboMessageResId;
	private final int smsMessageResId;
	private final int weixinTimelineMessageResId;
	/**
	 * Unlike the resource ids, both strings are non-null for every constant.
	 */
	private final String umengClickEventId;
	private final String utmMedium;
	
	private ShareType(int dialogTitleId, int weiboMessageResId, int smsMessageResId, int weixinTimelineMessageResId, String umengClickEventId, String utmMedium) {
		this.dialogTitleId = dialogTitleId;
		this.weiboMessageResId = weiboMessageResId;
		this.smsMessageResId = smsMessageResId;
		this.weixinTimelineMessageResId = weixinTimelineMessageResId;
		this.umengClickEventId = umengClickEventId;
		this.utmMedium = utmMedium;
	}
	
	public int weiboMessageResId() {
		return this.weiboMessageResId;
	}
	
	public int smsMessageResId() {
		return this.smsMessageResId;
	}
	
	public int weixinTimelineMessageResId() {
		return this.weixinTimelineMessageResId;
	}
	
	public String umengClickEventId() {
		return this.umengClickEventId;
	}
	
	public String utmMedium() {
		return this.utmMedium;
	}
	
	public int dialogTitleId() {
		return this.dialogTitleId;
	}
}
