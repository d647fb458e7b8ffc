// Stand-in for the QQ open SDK's Util (com.tencent.utils): mobile QQ can take a share when its package
// (com.tencent.mobileqq) is installed.
package com.tencent.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";

	public static boolean isMobileQQSupportShare(Context context) {
		try {
			context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
