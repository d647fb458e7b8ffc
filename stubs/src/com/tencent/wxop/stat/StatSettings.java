// Stand-in for the Tencent analytics SDK's StatSettings (com.tencent.wxop.stat): none is set in this app.
package com.tencent.wxop.stat;

import android.content.Context;

public class StatSettings {
	public static String getChannel(Context context) {
		return null;
	}

	public static String getAppKey(Context context) {
		return null;
	}

	public static String getCustomUserId(Context context) {
		return null;
	}

	/** The machine id; none is given out here. */
	public static String getMid(Context context) {
		return null;
	}
}
