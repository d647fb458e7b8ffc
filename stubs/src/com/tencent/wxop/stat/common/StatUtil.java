// Stand-in for the Tencent analytics SDK's StatUtil (com.tencent.wxop.stat.common).
package com.tencent.wxop.stat.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.concurrent.atomic.AtomicInteger;

public class StatUtil {
	private static final AtomicInteger index = new AtomicInteger();

	public static boolean isStringValid(String value) {
		return value != null && value.trim().length() > 0;
	}

	/** A machine id is valid when it is a non-empty id other than "0". */
	public static boolean isMidValid(String mid) {
		return isStringValid(mid) && !"0".equals(mid);
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The running index of records. */
	public static int getNextIndex(Context context) {
		return index.incrementAndGet();
	}

	public static int getFirstRunFlag(Context context) {
		return 0;
	}

	/** Seconds between this device's clock and the server's; no server here, so 0. */
	public static long getTimeDelta(Context context, boolean refresh) {
		return 0;
	}

	public static boolean isNctsEnabled(Context context) {
		return false;
	}
}
