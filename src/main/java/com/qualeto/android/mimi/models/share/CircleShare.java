/*
 * Shares a circle through social channels, SMS and the system share sheet, supplying the circle's
 * title, link and a template image to ShareHandler's common flow. The plain circle link is the
 * config's secret-share prefix followed by the circle id, and buildShareUrl adds tracking
 * parameters for each channel. ShareHandler.share refreshes appConfig before dispatching, so
 * buildCircleUrl sees the latest prefix.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;
import android.net.Uri;

import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.task.ImageFileHelper;
import com.qualeto.android.mimi.task.ImageFileHelper.ShareImageCallback;
import com.qualeto.android.mimi.util.ShareLinks;
import com.qualeto.android.mimi.util.ShareLinks.OnShareUrlListener;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class CircleShare extends ShareHandler {

	private Circle circle;

	public CircleShare(Activity activity, Circle circle) {
		super(activity);
		this.circle = circle;
	}

	@Override
	protected void shareToWeixinTimeline() {
		// The title is passed as both the WeChat title and the description.
		sendImage(getImageUrl(), new ShareImageCallback() {

			@Override
			public void onImageReady(File image, ImageFileHelper helper) {
				WeixinShare.getInstance().shareWebpageToTimeline(buildShareUrl("weixin_timeline"), getTitle(),
						getTitle(), helper.toBytes(image), 0L);
			}
		});
	}

	@Override
	protected void shareBySms() {
		// The SMS body is the title followed directly by the shortened link, with no separator.
		ShareLinks.shortenAndShare(activity, buildShareUrl("user_sms"), new OnShareUrlListener() {

			@Override
			public void onUrlReady(String shareLink) {
				SmsShare.sendSms(activity, getTitle() + shareLink);
			}
		});
	}

	@Override
	protected void shareBySystem() {
		// The system share starts from the untagged circle link, then attaches the image as a file
		// URI alongside the same title-plus-link text.
		ShareLinks.shortenAndShare(activity, buildCircleUrl(), new OnShareUrlListener() {

			@Override
			public void onUrlReady(final String url) {
				sendImage(getImageUrl(), new ShareImageCallback() {

					@Override
					public void onImageReady(File image, ImageFileHelper helper) {
						SystemShare.share(activity, getTitle(), Uri.fromFile(image), getTitle() + url);
					}
				});
			}
		});
	}

	@Override
	protected String getImageUrl() {
		return ShareLinks.randomTemplatePath();
	}

	@Override
	protected String getTitle() {
		return ShareLinks.getCircleShareTitle(circle);
	}

	@Override
	protected String getContent() {
		// No content is supplied, so QQ, Qzone and WeChat friend shares receive null as their
		// description.
		return null;
	}

	@Override
	protected String buildShareUrl(String channel) {
		return ShareLinks.appendUtmParams(buildCircleUrl(), channel, "android_circle_share", null);
	}

	protected String buildCircleUrl() {
		// For a circle with id 42, this yields the prefix followed by "42".
		return appConfig.getCircleSecretSharePrefix() + circle.getId();
	}


	@Override
	public String decorateText(String url) {
		return getTitle() + url;
	}

	@Override
	protected String getEventName() {
		return "circle_share";
	}

	@Override
	protected List<ShareAction> getAllowedActions() {
		return Arrays.asList(ShareAction.QQ, ShareAction.QZONE, ShareAction.WEIXIN_FRIEND, ShareAction.WEIXIN_TIMELINE,
				ShareAction.SINA_WEIBO, ShareAction.SMS, ShareAction.SYSTEM);
	}
}
