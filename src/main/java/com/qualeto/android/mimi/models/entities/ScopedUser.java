package com.qualeto.android.mimi.models.entities;

import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.io.Serializable;

/**
 * The app's copy of a user as shown in one scope (secret, comment, chat): the name and avatar may
 * be an anonymous alias. Serializable, so it can travel in an Intent.
 */
public class ScopedUser implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String avatar;
	private String name;
	private boolean anonymous;
	private boolean organizationValidated;

	ScopedUser() {
	}

	public ScopedUser(String id, String avatar, String name, boolean anonymous) {
		this.id = id;
		this.avatar = avatar;
		this.name = name;
		this.anonymous = anonymous;
	}

	public String getId() {
		return id;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getName() {
		return name;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public boolean isOrganizationValidated() {
		return organizationValidated;
	}

	/**
	 * Returns null for a null input.
	 */
	public static ScopedUser parseScopedUser(MobileScopedUser mobileScopedUser) {
		if (mobileScopedUser == null) {
			return null;
		}
		ScopedUser user = new ScopedUser(mobileScopedUser.getId(), mobileScopedUser.getAvatar(),
				mobileScopedUser.getName(), mobileScopedUser.isAnonymous());
		user.organizationValidated = mobileScopedUser.isOrganizationValidated();
		return user;
	}

	@Override
	public String toString() {
		return "ScopedUser [id=" + id + ", avatar=" + avatar + ", name=" + name + ", anonymous=" + anonymous
				+ ", organizationValidated=" + organizationValidated + "]";
	}
}
