package com.qualeto.android.mimi.models.entities;

/**
 * Whether a list load replaces the list (REFRESH) or appends the next page (LOADMORE).
 */
public enum LoadMode {
	REFRESH, LOADMORE
}
