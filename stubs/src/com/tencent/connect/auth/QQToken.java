// Stand-in for the QQ open SDK's QQToken (com.tencent.connect.auth): the app id a request is sent for.
package com.tencent.connect.auth;

public class QQToken {
	private final String appId;

	QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}
}
