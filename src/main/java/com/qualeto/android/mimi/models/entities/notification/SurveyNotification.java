/*
 * A notification about a survey: it holds a Survey rebuilt from the mobile record with two image
 * options, plus a message and the inherited read flag. The single-record parse does the
 * conversion, and the list overload runs each element through it and keeps the non-null results.
 */
package com.qualeto.android.mimi.models.entities.notification;

import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.android.mimi.models.entities.survey.Survey;
import com.qualeto.android.mimi.models.entities.survey.SurveyOption;
import com.qualeto.mimi.model.domain.mobile.MobileSurveyNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SurveyNotification extends Notification {
	private Survey survey;
	private String message;

	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "SurveyNotification [survey=" + survey + ", message=" + message
				+ "]";
	}

    /**
     * Returns null for a null input. The images list needs at least two entries: fewer throws
     * IndexOutOfBoundsException, and entries after the second are ignored.
     */
    public static SurveyNotification parse(MobileSurveyNotification mobileSurveyNotification) {
		if (mobileSurveyNotification == null) {
			return null;
		}
		SurveyNotification surveyNotification = new SurveyNotification();
		Survey survey = new Survey();
		survey.setId(mobileSurveyNotification.getSurveyId());
		survey.setContent(mobileSurveyNotification.getContent());
		// The first image becomes the left option and the second the right, and that
		// left-then-right order is kept in the options list.
		SurveyOption leftOption = new SurveyOption();
		leftOption.setImage(Image.parseImage(mobileSurveyNotification
				.getImages().get(0)));
		SurveyOption rightOption = new SurveyOption();
		rightOption.setImage(Image.parseImage(mobileSurveyNotification
				.getImages().get(1)));
		// Arrays.asList returns a fixed-size list, so adding or removing options on this survey
		// later throws UnsupportedOperationException.
		survey.setOptions(Arrays.asList(leftOption, rightOption));
		surveyNotification.survey = survey;
		surveyNotification.message = mobileSurveyNotification.getMessage();
		surveyNotification.setRead(mobileSurveyNotification.isRead());
		return surveyNotification;
	}

	/**
	 * Null or empty input gives an empty list, and null elements are skipped. A record with too
	 * few images throws out of this loop, so no partial list is returned.
	 */
	public static List<SurveyNotification> parse(List<MobileSurveyNotification> mobileSurveyNotifications) {
		List<SurveyNotification> surveyNotifications = new ArrayList<>();
		if (mobileSurveyNotifications == null || mobileSurveyNotifications.isEmpty()) {
			return surveyNotifications;
		}
		for (MobileSurveyNotification mobileSurveyNotification : mobileSurveyNotifications) {
			SurveyNotification surveyNotification = parse(mobileSurveyNotification);
			if (surveyNotification != null) {
				surveyNotifications.add(surveyNotification);
			}
		}
		return surveyNotifications;
	}
}
