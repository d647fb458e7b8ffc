// Stand-in for the Tencent analytics SDK's UserInfo (com.tencent.stat.common): who the events are from.
package com.tencent.stat.common;

public class UserInfo {
	private final String uid;
	private final String mac;
	private final int userType;

	public UserInfo(String uid, String mac, int userType) {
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
