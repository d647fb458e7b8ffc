// Stand-in for the WeChat open SDK's IWXAPI implementation (com.tencent.mm.sdk.openapi). WeChat is
// "installed" when the package com.tencent.mm is. A request is checked as the SDK checks it and, when
// WeChat is there to take it, kept in lastRequest and answered true; WeChat's answer comes later to the
// app's WXEntryActivity, as an intent whose extras BaseResp.toBundle wrote, read by handleIntent;
// authorized() makes that answer to a sign-in, once the user agreed in WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WXApiStandIn implements IWXAPI {
	public static final String WEIXIN_PACKAGE = "com.tencent.mm";
	private static final Logger LOG = LoggerFactory.getLogger(WXApiStandIn.class);

	/** The last request WeChat took, for tests, and the app that sent it. */
	public static volatile BaseReq lastRequest;
	private static volatile String lastAppId;

	private final Context context;
	private final String appId;

	WXApiStandIn(Context context, String appId) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		return isWXAppInstalled();
	}

	@Override
	public boolean isWXAppInstalled() {
		try {
			context.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean isWXAppSupportAPI() {
		return isWXAppInstalled();
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (req == null || !req.checkArgs()) {
			LOG.error("sendReq: invalid request {}", req);
			return false;
		}
		if (!isWXAppInstalled()) {
			LOG.warn("sendReq: WeChat is not installed");
			return false;
		}
		LOG.info("sendReq: type {} transaction {} to WeChat for app {}", req.getType(), req.transaction, appId);
		lastRequest = req;
		lastAppId = appId;
		return true;
	}

	/**
	 * WeChat's answer to the last sign-in request once the user agreed in WeChat, to the app's
	 * WXEntryActivity: a code that WeChat's web API (the setting weixin.api or WEIXIN_API) handed out
	 * for the app, as WeChat gets it from its servers.
	 */
	public static Intent authorized(Context context) throws Exception {
		SendAuth.Req req = (SendAuth.Req) lastRequest;
		String api = System.getProperty("weixin.api", System.getenv("WEIXIN_API"));
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.state = req.state;
		try (InputStream in = new URL(api + "connect/oauth2/authorize?appid=" + lastAppId + "&scope=" + req.scope).openStream()) {
			resp.code = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("code");
		}
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		return new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity").putExtras(extras);
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null || handler == null) {
			return false;
		}
		BaseResp resp;
		switch (extras.getInt("wx_command_type", 0)) {
		case SendAuth.TYPE:
			resp = new SendAuth.Resp();
			break;
		case SendMessageToWX.TYPE:
			resp = new SendMessageToWX.Resp();
			break;
		default:
			return false;
		}
		resp.fromBundle(extras);
		handler.onResp(resp);
		return true;
	}
}
