package com.qualeto.android.mimi.models.entities;

import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;

import java.io.Serializable;
import java.util.Date;

/**
 * A user found nearby. distance is the server's text for it; knockNeeded says whether a chat with
 * this user must first pass the knock question.
 */
public class NearbyUser implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String gender;
	private String description;
	private Date lastActiveTime;
	private String distance;
	private Boolean knockNeeded;
	private String knockQuestion;

	NearbyUser() {
	}

	public String getId() {
		return id;
	}

	public String getGender() {
		return gender;
	}

	public String getDescription() {
		return description;
	}

	public Date getLastActiveTime() {
		return lastActiveTime;
	}

	public String getDistance() {
		return distance;
	}

	public Boolean getKnockNeeded() {
		return knockNeeded;
	}

	public String getKnockQuestion() {
		return knockQuestion;
	}

	/**
	 * Returns null for a null input.
	 */
	public static NearbyUser parseNearbyUser(MobileNearbyUser mobileNearbyUser) {
		if (mobileNearbyUser == null) {
			return null;
		}
		NearbyUser user = new NearbyUser();
		user.id = mobileNearbyUser.getId();
		user.gender = mobileNearbyUser.getGender();
		user.description = mobileNearbyUser.getDescription();
		user.lastActiveTime = mobileNearbyUser.getLastActiveTime();
		user.distance = mobileNearbyUser.getDistance();
		user.knockNeeded = mobileNearbyUser.getKnockNeeded();
		user.knockQuestion = mobileNearbyUser.getKnockQuestion();
		return user;
	}

	@Override
	public String toString() {
		return "NearbyUser [id=" + id + ", gender=" + gender + ", description=" + description + ", distance=" + distance
				+ ", knockNeeded=" + knockNeeded + ", knockQuestion=" + knockQuestion + "]";
	}
}
