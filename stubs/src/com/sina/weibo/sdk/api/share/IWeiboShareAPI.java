// Stand-in for the Weibo SDK's IWeiboShareAPI (com.sina.weibo.sdk.api.share).
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
	boolean registerApp();

	boolean isWeiboAppInstalled();

	int getWeiboAppSupportAPI();

	boolean sendRequest(SendMultiMessageToWeiboRequest request);
}
