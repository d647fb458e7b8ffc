package com.qualeto.android.mimi.models.entities.discover;

/**
 * The pages of recommended circles: circles to follow, and circles the user may join.
 */
public enum RecommendType {
	SUBSCRIBABLE("关注"), JOINABLE("加入");

	private final String title;

	RecommendType(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
