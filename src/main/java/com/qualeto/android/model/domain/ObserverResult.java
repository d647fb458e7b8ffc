package com.qualeto.android.model.domain;

/**
 * What an Observable hands its observers: the event that happened and its result, which may be
 * null.
 */
public class ObserverResult<E, R> {
	private E event;
	private R result;

	public ObserverResult(E event, R result) {
		this.event = event;
		this.result = result;
	}

	public E getEvent() {
		return event;
	}

	public R getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "ObserverResult [event=" + event + ", result=" + result + "]";
	}
}
