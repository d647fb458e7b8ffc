// Stand-in for the Tencent analytics SDK's StatStore (com.tencent.stat): gives the user the events are
// from, by the device's Android id.
package com.tencent.stat;

import android.content.Context;
import android.provider.Settings;

import com.tencent.stat.common.UserInfo;

public class StatStore {
	private static StatStore instance;
	private UserInfo user;

	public static synchronized StatStore getInstance(Context context) {
		if (instance == null) {
			instance = new StatStore();
		}
		return instance;
	}

	public synchronized UserInfo getUser(Context context) {
		if (user == null) {
			user = new UserInfo(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), null, 0);
		}
		return user;
	}
}
