// Stand-in for the Tencent analytics SDK's EventType (com.tencent.stat.event): the kinds of event and
// their codes ("et" in an event's JSON).
package com.tencent.stat.event;

public enum EventType {
	PAGE_VIEW(1), SESSION_ENV(2), ERROR(3), CUSTOM(1000), ADDITION(1001);

	private final int value;

	EventType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
