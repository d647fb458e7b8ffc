package com.qualeto.android.mimi.models.entities;

/**
 * Unsent text kept for one input box, under the id of that box (a chat, a secret).
 */
public class Draft {
	private String id;
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
