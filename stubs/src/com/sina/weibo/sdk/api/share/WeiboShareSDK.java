// Stand-in for the Weibo SDK's WeiboShareSDK (com.sina.weibo.sdk.api.share).
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey, boolean checkSignature) {
		return new WeiboShareStandIn(context, appKey);
	}
}
