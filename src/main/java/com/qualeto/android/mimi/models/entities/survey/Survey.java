/*
 * Holds a survey: its text, the circle it belongs to, the author organisation, its options and a
 * background color. The static parse methods turn MobileSurvey objects into Survey instances,
 * reusing a cached instance when one already exists for the id, so every holder of that instance
 * sees the refreshed fields.
 */
package com.qualeto.android.mimi.models.entities.survey;

import android.graphics.Color;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.mimi.model.domain.mobile.MobileSurvey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Survey implements Serializable {
	private static final long serialVersionUID = -8006483394187818745L;

	private String id;
	private String content;
	private Circle circle;
	private Circle authorOrg;
	private List<SurveyOption> options;
	/**
	 * Defaults to white; parse never sets it, so a fresh instance stays white while a reused
	 * cached one keeps whatever color it already had.
	 */
	private int bgColor = Color.WHITE;

	public void setId(String id) {
		this.id = id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setOptions(List<SurveyOption> options) {
		this.options = options;
	}

	public Circle getCircle() {
		return circle;
	}

	public void setCircle(Circle circle) {
		this.circle = circle;
	}

	public Circle getAuthorOrg() {
		return authorOrg;
	}

	public void setAuthorOrg(Circle authorOrg) {
		this.authorOrg = authorOrg;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public List<SurveyOption> getOptions() {
		return options;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	@Override
	public String toString() {
		return "Survey [id=" + id + ", content=" + content + ", circle="
				+ circle + ", authorOrg=" + authorOrg + ", options=" + options
				+ ", bgColor=" + bgColor + "]";
	}

	public static Survey parse(MobileSurvey mobileSurvey) {
		// Returns null only when the input is null.
		Survey survey = null;
		if (mobileSurvey != null) {
			// Reuse an already known instance with the same id, if any
			survey = AppModels.getInstance().getSurveyCache().getSurvey(mobileSurvey.getId());
			// A cached instance is updated in place rather than replaced, and parse does not add
			// new instances to the cache.
			if (survey == null) {
				survey = new Survey();
			}
			survey.setId(mobileSurvey.getId());
			survey.setContent(mobileSurvey.getContent());
			survey.setCircle(Circle.parseCircle(mobileSurvey.getCircle()));
			survey.setAuthorOrg(Circle.parseCircle(mobileSurvey.getAuthorOrg()));
			// Options may end up null, since SurveyOption.parse returns null for a list it finds
			// empty.
			survey.setOptions(SurveyOption.parse(mobileSurvey.getOptions()));
		}
		return survey;
	}
	
	public static List<Survey> parse(List<MobileSurvey> mobileSurveys) {
		// Always returns a list, empty for null or empty input; null results are dropped.
		List<Survey> surveys = new ArrayList<Survey>();
		if (mobileSurveys != null && !mobileSurveys.isEmpty()) {
			for (MobileSurvey mobileSurvey : mobileSurveys) {
				Survey survey = parse(mobileSurvey);
				if (survey != null) {
					surveys.add(survey);
				}
			}
		}
		return surveys;
	}
}
