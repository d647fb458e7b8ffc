/*
 * Serializable guidance item holding id, content, image URL and brief content, built by the public
 * constructor or from a server MobileGuidance. getSubject prefers briefContent and falls back to
 * content. For example, briefContent null with content "Hi" gives "Hi", while any non-null
 * briefContent is returned instead.
 */
package com.qualeto.android.mimi.models.entities.secret;

import com.qualeto.mimi.model.domain.mobile.MobileGuidance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Guidance implements Serializable {
	private static final long serialVersionUID = 3996723987038055664L;

	private String id;
	private String content;
	// URI
	private String imageUrl;
	// used as the subject instead of content when not null
	private String briefContent;

	/**
	 * Package-private; parseGuidance uses it and then fills the fields directly.
	 */
	Guidance() {
	}

	public Guidance(String id, String content, String briefContent,
			String imageUrl) {
		this.id = id;
		this.content = content;
		this.briefContent = briefContent;
		this.imageUrl = imageUrl;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getBriefContent() {
		return briefContent;
	}

	public String getSubject() {
		return briefContent == null ? content : briefContent;
	}

	@Override
	public String toString() {
		return "Guidance [id=" + id + ", content=" + content + ", imageUrl="
				+ imageUrl + ", briefContent=" + briefContent + "]";
	}

	public static Guidance parseGuidance(MobileGuidance guideline) {
		if (guideline == null) {
			return null;
		}
		Guidance guidance = new Guidance();
		guidance.id = guideline.getId();
		guidance.content = guideline.getContent();
		guidance.imageUrl = guideline.getImageUrl();
		guidance.briefContent = guideline.getBriefContent();
		return guidance;
	}

	/**
	 * The list must not be null. A null element yields a null entry rather than being skipped,
	 * unlike Comment.parseComments.
	 */
	public static List<Guidance> parseGuidances(List<MobileGuidance> list) {
		List<Guidance> resList = new ArrayList<Guidance>();
		for (MobileGuidance guideline : list) {
			resList.add(parseGuidance(guideline));
		}
		return resList;
	}

}
