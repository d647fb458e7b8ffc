package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.mimi.model.domain.mobile.MobileSquareGroupChatCategory;

import java.io.Serializable;

/**
 * A category of the group chat square.
 */
public class SquareGroupChatCategory implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;

	SquareGroupChatCategory() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null for a null input.
	 */
	public static SquareGroupChatCategory parseSquareGroupChatCategory(MobileSquareGroupChatCategory mobileCategory) {
		if (mobileCategory == null) {
			return null;
		}
		SquareGroupChatCategory category = new SquareGroupChatCategory();
		category.id = mobileCategory.getId();
		category.name = mobileCategory.getName();
		return category;
	}
}
