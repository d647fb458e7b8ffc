/*
 * Web view for a promotion page that takes over custom-scheme links from the page. The page URL
 * comes from the intent extra and getUrl caches it. 200 ms after creation, a private unread
 * counter is reset to zero. processUrl handles wmmimi share links with one of two Weixin share
 * types and jump links marked interior. Request headers are attached only when the target stays on
 * the page's host over http or https.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.qualeto.android.controller.WeixinShareController;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.mimi.util.ThreadUtils;

import org.apache.commons.lang.StringUtils;

public class WeixinPromotionWebViewActivity extends BaseWebViewActivity {
	private static final String EXTRA_URL = "url";
	
	private WeixinShareController weixinShareController;
	private String url;
	
	public static void startFrom(Context context, String url) {
		Intent intent = new Intent(context, WeixinPromotionWebViewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The reset is posted 200 ms later rather than done inline in onCreate.
		ThreadUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				prefHelper.savePrivate(0L, "unread_new_red_envelope_count");
			}
		}, 200L);
	}
	
	@Override
	protected boolean processUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if ("wmmimi".equals(uri.getScheme())) {
			if ("share".equals(uri.getHost())) {
				String shareType = uri.getQueryParameter("shareType");
				String shareContent = uri.getQueryParameter("shareContent");
				String sharePath = uri.getQueryParameter(EXTRA_URL);
				String shareImageUrl = uri.getQueryParameter("shareImg");
				// Only these two names reach ShareAction.valueOf, so it cannot throw here.
				if (StringUtils.equals(shareType, ShareAction.WEIXIN_FRIEND.name())
						|| StringUtils.equals(shareType, ShareAction.WEIXIN_TIMELINE.name())) {
					shareWeixin(ShareAction.valueOf(shareType), sharePath, shareContent, shareImageUrl);
				}
			} else if ("common".equals(uri.getHost())
					&& "/jumpUrl".equals(uri.getPath())) {
				String targetUrl = uri.getQueryParameter(EXTRA_URL);
				// Missing isInterior counts as false, and non-interior jumps are ignored.
				boolean isInterior = uri.getBooleanQueryParameter("isInterior", false);
				if (isInterior) {
					// 内部url
					if (isPageHost(targetUrl)) {
						view.loadUrl(targetUrl, HttpHelper.getExtraHeaders());
					} else {
						view.loadUrl(targetUrl);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * False when either URL is blank. Otherwise the hosts are compared ignoring case, and the
	 * target scheme must be http or https.
	 */
	private boolean isPageHost(String targetUrl) {
		String pageUrl = getUrl();
		if (StringUtils.isBlank(pageUrl) || StringUtils.isBlank(targetUrl)) {
			return false;
		}
		String pageHost = Uri.parse(pageUrl).getHost();
		Uri target = Uri.parse(targetUrl);
		String scheme = target.getScheme();
		return pageHost != null
				&& pageHost.equalsIgnoreCase(target.getHost())
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
	}

	private void shareWeixin(ShareAction shareAction, String url, String shareContent, String shareImageUrl) {
		// Created on the first share and reused afterwards.
		if (weixinShareController == null) {
			weixinShareController = new WeixinShareController(this);
		}
		weixinShareController.sharePromotion(shareAction, url, shareContent, shareImageUrl);
	}

	@Override
	protected String getUrl() {
		// Read from the intent once, then served from the field.
		if (url == null) {
			url = getIntent().getStringExtra(EXTRA_URL);
		}
		return url;
	}

}
