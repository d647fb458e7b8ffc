/*
 * Holds one survey item for the mobile feed: its text, the circle it was posted in, the author's
 * organization circle and its vote options, with the id exposed through MobileFeed. Fields are set
 * only by the constructor, since no setters exist.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.List;

public class MobileSurvey implements MobileFeed {

	private String id;

	private String content;

	private MobileCircle circle;

	private MobileCircle authorOrg;

	private List<MobileSurveyOption> options;

	MobileSurvey() {
	}

	public MobileSurvey(String id, String content, MobileCircle circle,
			MobileCircle authorOrg, List<MobileSurveyOption> options) {
		this.id = id;
		this.content = content;
		this.circle = circle;
		this.authorOrg = authorOrg;
		// The options list is stored by reference, so later changes to the caller's list show
		// through getOptions.
		this.options = options;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public MobileCircle getCircle() {
		return circle;
	}

	public MobileCircle getAuthorOrg() {
		return authorOrg;
	}

	public List<MobileSurveyOption> getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return "MobileSurvey [id=" + id + ", content=" + content + ", circle="
				+ circle + ", authorOrg=" + authorOrg + ", options=" + options
				+ "]";
	}

}
