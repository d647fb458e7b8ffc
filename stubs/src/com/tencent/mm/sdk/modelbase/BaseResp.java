// Stand-in for the WeChat open SDK's BaseResp (com.tencent.mm.sdk.modelbase): WeChat's answer, which
// WeChat hands to the app's WXEntryActivity as intent extras (toBundle / fromBundle).
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
	/** 0 is success; the SDK's other codes are negative (e.g. -2: the user cancelled). */
	public int errCode;
	public String errStr;
	public String transaction;

	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt("wx_command_type", getType());
		bundle.putInt("wx_errcode", errCode);
		bundle.putString("wx_errstr", errStr);
		bundle.putString("wx_transaction", transaction);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("wx_errcode");
		errStr = bundle.getString("wx_errstr");
		transaction = bundle.getString("wx_transaction");
	}
}
