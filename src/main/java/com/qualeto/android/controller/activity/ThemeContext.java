package com.qualeto.android.controller.activity;

import com.qualeto.android.model.domain.ThemeMode;

/**
 * A screen that knows its current skin.
 */
public interface ThemeContext {
	ThemeMode themeMode();
}
