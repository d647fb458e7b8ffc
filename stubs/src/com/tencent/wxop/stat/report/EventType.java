// Stand-in for the Tencent analytics SDK's EventType (com.tencent.wxop.stat.report): the kinds of
// record and their codes ("et" in a record's JSON).
package com.tencent.wxop.stat.report;

public enum EventType {
	SESSION_ENV(2), NETWORK_DETECTOR(1005);

	private final int value;

	EventType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
