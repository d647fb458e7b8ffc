/*
 * Base for share controllers that send content out of the app. Each share(...) overload stores the
 * type, action, URL, content, secret and image URL in fields and then calls the subclass's
 * share(), which reads them. Shorter overloads pass null for the missing secret and image. Helpers
 * build a tracking URL with utm parameters and shorten a URL through SinaWeiboUtils before handing
 * the result to a callback.
 */
package com.qualeto.android.controller;

import android.app.Activity;

import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.domain.ShareType;
import com.qualeto.android.model.entity.Secret;

import org.apache.commons.lang.StringUtils;

import roboguice.RoboGuice;
import roboguice.event.EventManager;

public abstract class BaseShareOutsideController extends BaseShareController {

	private EventManager eventManager;
	protected String shareUrl;

	protected String content;

	protected Secret secret;

	protected String imageUrl;

	public BaseShareOutsideController(Activity activity) {
		super(activity);
	}

	public void share(ShareType shareType, ShareAction shareAction,
			String shareUrl, String content, Secret secret, String imageUrl) {
		this.shareType = shareType;
		this.shareAction = shareAction;
		this.shareUrl = shareUrl;
		this.content = content;
		this.secret = secret;
		this.imageUrl = imageUrl;
		share();
	}

	public void share(ShareType shareType, ShareAction shareAction,
			String shareUrl, String content, String imageUrl) {
		share(shareType, shareAction, shareUrl, content, null, imageUrl);
	}

	public void share(ShareType shareType, ShareAction shareAction,
			String shareUrl, String content) {
		share(shareType, shareAction, shareUrl, content, null);
	}

	/**
	 * Always uses the PROMOTION type, which BaseShareController.getShareImage serves from the
	 * cached image.
	 */
	public void sharePromotion(ShareAction shareAction, String shareUrl,
			String content, String imageUrl) {
		share(ShareType.PROMOTION, shareAction, shareUrl, content, null,
				imageUrl);
	}

	public abstract void share();

	protected String getUtmUrl(ShareAction shareAction, String campaignSuffix) {
		StringBuilder url = new StringBuilder();
		url.append(shareUrl);
		// Example: shareUrl "/p?id=1", utmSource "wx", utmMedium "secret", suffix "a" gives
		// "/p?id=1&utm_source=wx&utm_medium=secret&utm_campaign=wx_secret_a"; shareUrl must not be
		// null.
		url.append(shareUrl.contains("?") ? "&" : "?");
		url.append("utm_source").append("=")
				.append(shareAction.utmSource());
		url.append("&").append("utm_medium").append("=")
				.append(shareType.utmMedium());
		url.append("&").append("utm_campaign").append("=")
				.append(shareAction.utmSource()).append("_")
				.append(shareType.utmMedium());
		if (StringUtils.isNotEmpty(campaignSuffix)) {
			url.append("_").append(campaignSuffix);
		}
		return url.toString();
	}

	protected void shareWithShortenUrl(String formattedUrl,
			final ShortenUrlCallback callback) {
		// The EventManager is fetched once from the activity's injector and reused on later calls.
		if (eventManager == null) {
			eventManager = RoboGuice.getInjector(activity).getInstance(
					EventManager.class);
		}
		SinaWeiboUtils.shareWithShortenUrl(formattedUrl,
				new SinaWeiboUtils.SinaWeiboRequestListener(activity, eventManager,
						formattedUrl) {

					@Override
					protected void shareTo(String url) {
						// The callback receives whatever URL the listener passes to shareTo.
						callback.onFinish(url);
					}
				});
	}

	protected interface ShortenUrlCallback {
		public void onFinish(String url);
	}
}
