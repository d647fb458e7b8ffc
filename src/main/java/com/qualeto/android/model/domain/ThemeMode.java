package com.qualeto.android.model.domain;

/**
 * The older screens' skin; DAY is the default.
 */
public enum ThemeMode {
	DAY,
	NIGHT;

	public boolean isDayMode() {
		return this == DAY;
	}
}
