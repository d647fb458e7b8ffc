/*
 * Carries a survey notification for the mobile client: the survey it points at, its text, images
 * and a message, plus a read flag that goes to AbstractMobileNotification.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.List;

public class MobileSurveyNotification extends AbstractMobileNotification {

	private String surveyId;

	private String content;

	private List<MobileImage> images;

	private String message;

	MobileSurveyNotification() {

	}

	public MobileSurveyNotification(String surveyId, String content,
			List<MobileImage> images, String message, boolean read) {
		// The read flag is not kept in this class; it goes to the superclass constructor, and
		// toString appends super.toString() to show it.
		super(read);
		this.surveyId = surveyId;
		this.content = content;
		this.images = images;
		this.message = message;
	}

	public String getSurveyId() {
		return surveyId;
	}

	public String getContent() {
		return content;
	}

	public List<MobileImage> getImages() {
		return images;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "MobileSurveyNotification [surveyId=" + surveyId + ", content="
				+ content + ", images=" + images + ", message=" + message
				+ ", super=" + super.toString() + "]";
	}

}
