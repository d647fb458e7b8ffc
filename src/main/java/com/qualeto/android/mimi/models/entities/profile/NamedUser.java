package com.qualeto.android.mimi.models.entities.profile;

import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.io.Serializable;

/**
 * The public name and avatar a user may speak under instead of being anonymous.
 */
public class NamedUser implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String avatar;

	NamedUser() {
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	/**
	 * Returns null for a null input.
	 */
	public static NamedUser parseNamedUser(MobileScopedUser mobileUser) {
		if (mobileUser == null) {
			return null;
		}
		NamedUser user = new NamedUser();
		user.name = mobileUser.getName();
		user.avatar = mobileUser.getAvatar();
		return user;
	}
}
