/*
 * A circle subtype that adds no state; construction defers to MobileCircle, and toString wraps the
 * parent's text in a MobileCrowd label.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileCrowd extends MobileCircle {
	private static final long serialVersionUID = -3452590088436883207L;

	MobileCrowd() {

	}

	public MobileCrowd(String id, String name, boolean enabled) {
		super(id, name, enabled);
	}

	@Override
	public String toString() {
		return "MobileCrowd [" + super.toString() + "]";
	}
}
