// Stand-in for the Weibo SDK's IWeiboShareAPI implementation (com.sina.weibo.sdk.api.share). Weibo is
// there when the package com.sina.weibo is installed. A request is checked as the SDK checks it (a
// transaction, a message with valid text and/or an existing image file) and, when the Weibo client is
// there to take it, kept in lastRequest and answered true; nothing answers in Weibo's place.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeiboShareStandIn implements IWeiboShareAPI {
	private static final Logger LOG = LoggerFactory.getLogger(WeiboShareStandIn.class);

	/** The last request the Weibo client took, for tests. */
	public static volatile SendMultiMessageToWeiboRequest lastRequest;

	private final Context context;
	private final String appKey;

	WeiboShareStandIn(Context context, String appKey) {
		this.context = context;
		this.appKey = appKey;
	}

	@Override
	public boolean registerApp() {
		return isWeiboAppInstalled();
	}

	@Override
	public boolean isWeiboAppInstalled() {
		return ApiUtils.validateWeiboSign(context, ApiUtils.WEIBO_PACKAGE);
	}

	@Override
	public int getWeiboAppSupportAPI() {
		ApiUtils.WeiboInfo info = ApiUtils.queryWeiboInfo(context);
		return info == null ? -1 : info.supportApi;
	}

	@Override
	public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
		if (request == null || !request.checkArgs()) {
			LOG.error("sendRequest: invalid request");
			return false;
		}
		if (!isWeiboAppInstalled()) {
			LOG.warn("sendRequest: Weibo is not installed");
			return false;
		}
		LOG.info("sendRequest: transaction {} to Weibo for app {}", request.transaction, appKey);
		lastRequest = request;
		return true;
	}
}
