// Stand-in for the Tencent analytics SDK's DeviceInfo (com.tencent.wxop.stat.common).
package com.tencent.wxop.stat.common;

public class DeviceInfo {
	private final String uid;
	private final String mac;
	private final int userType;

	public DeviceInfo(String uid, String mac, int userType) {
		this.uid = uid;
		this.mac = mac;
		this.userType = userType;
	}

	public String getUid() {
		return uid;
	}

	public String getMac() {
		return mac;
	}

	public int getUserType() {
		return userType;
	}
}
