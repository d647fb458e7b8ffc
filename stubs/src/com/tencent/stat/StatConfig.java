// Stand-in for the Tencent analytics SDK's StatConfig (com.tencent.stat): the app key and QQ number the
// events carry; none is set in this app.
package com.tencent.stat;

import android.content.Context;

public class StatConfig {
	public static String getAppKey(Context context) {
		return null;
	}

	public static String getQQ() {
		return null;
	}
}
