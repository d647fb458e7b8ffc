/*
 * Holds one survey option: its id, image, vote count and whether the logged-in user voted for it.
 * The parse methods copy these fields from MobileSurveyOption objects into new instances every
 * time, with no cache lookup.
 */
package com.qualeto.android.mimi.models.entities.survey;

import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.mimi.model.domain.mobile.MobileSurveyOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SurveyOption implements Serializable {
	private static final long serialVersionUID = -1171868244000795552L;
	
	private String id;
	private Image image;
	private long voteCount;
	private boolean votedByLoginUser;
	
	public void setId(String id) {
		this.id = id;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setVoteCount(long voteCount) {
		this.voteCount = voteCount;
	}

	public void setVotedByLoginUser(boolean votedByLoginUser) {
		this.votedByLoginUser = votedByLoginUser;
	}

	public String getId() {
		return id;
	}

	public Image getImage() {
		return image;
	}

	public long getVoteCount() {
		return voteCount;
	}

	public boolean isVotedByLoginUser() {
		return votedByLoginUser;
	}

	public static SurveyOption parse(MobileSurveyOption mobileSurveyOption) {
		// Null input yields null; otherwise every field is copied, with the image converted
		// through Image.parseImage.
		SurveyOption surveyOption = null;
		if (mobileSurveyOption != null) {
			surveyOption = new SurveyOption();
			surveyOption.setId(mobileSurveyOption.getId());
			surveyOption.setImage(Image.parseImage(mobileSurveyOption.getImage()));
			surveyOption.setVotedByLoginUser(mobileSurveyOption.isVotedByLoginUser());
			surveyOption.setVoteCount(mobileSurveyOption.getVoteCount());
		}
		return surveyOption;
	}
	
	public static List<SurveyOption> parse(List<MobileSurveyOption> mobileSurveyOptions) {
		List<SurveyOption> surveyOptions = new ArrayList<SurveyOption>();
		if (!AppUtils.isCollectionEmpty((Collection) mobileSurveyOptions)) {
			for (MobileSurveyOption mobileSurveyOption : mobileSurveyOptions) {
				// Null elements are skipped, so the result can be shorter than the input.
				SurveyOption surveyOption = parse(mobileSurveyOption);
				if (surveyOption != null) {
					surveyOptions.add(surveyOption);
				}
			}
		} else {
			// When the helper reports the input empty, null is returned instead of an empty list;
			// this differs from Survey's list parse, which never returns null, so
			// Survey.getOptions() can be null.
			surveyOptions = null;
		}
		return surveyOptions;
	}
}
