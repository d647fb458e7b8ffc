// Stand-in for the Tencent analytics SDK's StatStoreManager (com.tencent.wxop.stat): gives the device
// the records are from, by its Android id.
package com.tencent.wxop.stat;

import android.content.Context;
import android.provider.Settings;

import com.tencent.wxop.stat.common.DeviceInfo;

public class StatStoreManager {
	private static StatStoreManager instance;
	private DeviceInfo deviceInfo;

	public static synchronized StatStoreManager getInstance(Context context) {
		if (instance == null) {
			instance = new StatStoreManager();
		}
		return instance;
	}

	public synchronized DeviceInfo getDeviceInfo(Context context) {
		if (deviceInfo == null) {
			deviceInfo = new DeviceInfo(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), null, 0);
		}
		return deviceInfo;
	}
}
