/*
 * Describes one answer option of a survey: its image, how many votes it has and whether the
 * logged-in user voted for it. MobileSurvey holds a list of these.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileSurveyOption {

	private String id;

	private MobileImage image;

	/**
	 * Kept as a long, so counts beyond the int range still fit.
	 */
	private long voteCount;

	private boolean votedByLoginUser;

	MobileSurveyOption() {
	}

	public MobileSurveyOption(String id, MobileImage image, long voteCount,
			boolean votedByLoginUser) {
		this.id = id;
		this.image = image;
		this.voteCount = voteCount;
		this.votedByLoginUser = votedByLoginUser;
	}

	public String getId() {
		return id;
	}

	public MobileImage getImage() {
		return image;
	}

	public long getVoteCount() {
		return voteCount;
	}

	public boolean isVotedByLoginUser() {
		return votedByLoginUser;
	}

	@Override
	public String toString() {
		return "MobileSurveyOption [id=" + id + ", image=" + image
				+ ", voteCount=" + voteCount + ", votedByLoginUser="
				+ votedByLoginUser + "]";
	}

}
