/*
 * Circle subtype built from a topic name and description, with its public constructor always
 * passing false as the third argument to MobileCircle.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileCityCircle extends MobileCircle {

	private static final long serialVersionUID = -7227910700590421531L;

	MobileCityCircle() {
		super();
	}

	public MobileCityCircle(String topicName, String topicDescription) {
		super(topicName, topicDescription, false);
	}

	@Override
	public String toString() {
		return "MobileCrowd [" + super.toString() + "]";
	}

}
