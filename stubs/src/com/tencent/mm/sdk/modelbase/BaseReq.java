// Stand-in for the WeChat open SDK's BaseReq (com.tencent.mm.sdk.modelbase): a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();

	/** Whether the request has what WeChat needs to take it. */
	public abstract boolean checkArgs();
}
