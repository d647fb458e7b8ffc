/*
 * Two block kinds, each carrying a fixed field-name string that fieldName() returns.
 */
package com.qualeto.android.mimi.models.entities.chat;

public enum BlockType {
	TYPE_OTHER("blocked"), TYPE_ALL("allBlocked");

	private String fieldName;

	private BlockType(String fieldName) {
		this.fieldName = fieldName;
	}

	public String fieldName() {
		return this.fieldName;
	}
}
