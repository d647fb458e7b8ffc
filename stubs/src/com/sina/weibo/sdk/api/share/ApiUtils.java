// Stand-in for the Weibo SDK's ApiUtils (com.sina.weibo.sdk.api.share): facts about the installed Weibo
// client. Its signature can't be checked here: an installed client counts as genuine.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApiUtils {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	/** The share API level the installed client is taken to support. */
	public static final int SUPPORTED_API = 10351;

	public static class WeiboInfo {
		public String packageName;
		public int supportApi;
	}

	public static WeiboInfo queryWeiboInfo(Context context) {
		if (!validateWeiboSign(context, WEIBO_PACKAGE)) {
			return null;
		}
		WeiboInfo info = new WeiboInfo();
		info.packageName = WEIBO_PACKAGE;
		info.supportApi = SUPPORTED_API;
		return info;
	}

	public static boolean validateWeiboSign(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
