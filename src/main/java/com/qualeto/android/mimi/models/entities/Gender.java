package com.qualeto.android.mimi.models.entities;

import com.qualeto.mimi.model.domain.mobile.MobileGender;

public enum Gender {
	MALE, FEMALE;

	/**
	 * Matched by name; null gives null.
	 */
	public static Gender parseGender(MobileGender mobileGender) {
		return mobileGender == null ? null : Gender.valueOf(mobileGender.name());
	}
}
