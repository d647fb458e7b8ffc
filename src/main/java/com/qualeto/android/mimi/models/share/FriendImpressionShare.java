/*
 * Shares a friend impression only to the WeChat timeline, using a title, text, image and link that
 * the caller provides. buildShareUrl ignores the channel and returns the fixed link, and share
 * rejects every action other than WEIXIN_TIMELINE.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;

import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.task.ImageFileHelper;
import com.qualeto.android.mimi.task.ImageFileHelper.ShareImageCallback;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FriendImpressionShare extends ShareHandler {

	private String title;
	private String content;
	private String imageUrl;
	private String shareUrl;
	/**
	 * Passed to the timeline share in place of the 0L that the base implementation sends.
	 */
	private int impressionId;

	public FriendImpressionShare(Activity activity, String title, String content, String imageUrl, String shareUrl,
			int impressionId) {
		super(activity);
		this.title = title;
		this.content = content;
		this.imageUrl = imageUrl;
		this.shareUrl = shareUrl;
		this.impressionId = impressionId;
	}

	@Override
	protected void shareToWeixinTimeline() {
		// A null image URL falls back to the bundled share logo inside sendImage.
		sendImage(getImageUrl(), new ShareImageCallback() {

			@Override
			public void onImageReady(File image, ImageFileHelper helper) {
				WeixinShare.getInstance().shareWebpageToTimeline(shareUrl, getTitle(), getContent(),
						helper.toBytes(image), impressionId);
			}
		});
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	protected String buildShareUrl(String channel) {
		// The channel argument is unused, so no tracking parameters are added.
		return shareUrl;
	}

	@Override
	protected String getEventName() {
		return "shareFriendImpression";
	}

	@Override
	protected List<ShareAction> getAllowedActions() {
		return Arrays.asList(ShareAction.WEIXIN_TIMELINE);
	}
}
