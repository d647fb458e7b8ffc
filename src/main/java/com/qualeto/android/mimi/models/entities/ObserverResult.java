package com.qualeto.android.mimi.models.entities;

import com.qualeto.android.mimi.network.ApiResponse;

/**
 * What an Observable hands its observers: the event that happened (an Integer code or a String
 * name) and the response it produced, which may be null.
 */
public class ObserverResult {
	private Object event;
	private ApiResponse result;

	public ObserverResult(Object event, ApiResponse result) {
		this.event = event;
		this.result = result;
	}

	public Object getEvent() {
		return event;
	}

	public ApiResponse getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "ObserverResult [event=" + event + ", result=" + result + "]";
	}
}
