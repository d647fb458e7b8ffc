package com.qualeto.android.mimi.models.entities;

import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.mimi.model.domain.mobile.MobileCircleLabels;

import java.io.Serializable;
import java.util.List;

/**
 * Feed card listing the labels (tags) of one circle. Stored as JSON in the feed row; bgColor is
 * given by the feed it is shown in.
 */
public class CircleTags implements Serializable {
	private String id;
	private Circle circle;
	private List<String> tags;
	private int bgColor;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Circle getCircle() {
		return circle;
	}

	public void setCircle(Circle circle) {
		this.circle = circle;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	/**
	 * Returns null for a null input.
	 */
	public static CircleTags parse(MobileCircleLabels mobileCircleLabels) {
		if (mobileCircleLabels == null) {
			return null;
		}
		CircleTags circleTags = new CircleTags();
		circleTags.id = mobileCircleLabels.getId();
		circleTags.circle = Circle.parseCircle(mobileCircleLabels.getCircle());
		circleTags.tags = mobileCircleLabels.getLabels();
		return circleTags;
	}
}
