/*
 * A notification about a secret: it holds a Secret built from the mobile record, plus like,
 * comment and reply counts, new comments and the logged-in user's scoped view. parseNotification
 * converts one MobileSecretNotification, and parse maps a whole list through it, dropping entries
 * that come back null. parseNotification's declared return type is Notification, so
 * Notification.parseNotifications can add its result directly.
 */
package com.qualeto.android.mimi.models.entities.notification;

import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.mimi.model.domain.mobile.MobileSecretNotification;

import java.util.ArrayList;
import java.util.List;

public class SecretNotification extends Notification {
	private Secret secret;
	private int numAboutLike;
	private int numAboutComment;
	private int numAboutReply;
	/**
	 * Starts as an empty list, so a bare instance never returns null here. setNewComments replaces
	 * it with whatever it is given, including the result of Comment.parseComments.
	 */
	private List<Comment> newComments = new ArrayList<>();
	private ScopedUser loginScopedUser;

	public Secret getSecret() {
		return secret;
	}

	public void setSecret(Secret secret) {
		this.secret = secret;
	}

	public int getNumAboutLike() {
		return numAboutLike;
	}

	public void setNumAboutLike(int numAboutLike) {
		this.numAboutLike = numAboutLike;
	}

	public int getNumAboutComment() {
		return numAboutComment;
	}

	public void setNumAboutComment(int numAboutComment) {
		this.numAboutComment = numAboutComment;
	}

	public int getNumAboutReply() {
		return numAboutReply;
	}

	public void setNumAboutReply(int numAboutReply) {
		this.numAboutReply = numAboutReply;
	}

	public List<Comment> getNewComments() {
		return newComments;
	}

	public void setNewComments(List<Comment> newComments) {
		this.newComments = newComments;
	}

	public ScopedUser getLoginScopedUser() {
		return loginScopedUser;
	}

	public void setLoginScopedUser(ScopedUser loginScopedUser) {
		this.loginScopedUser = loginScopedUser;
	}

	@Override
	public String toString() {
		return "SecretNotification [secret=" + secret + ", numAboutLike="
				+ numAboutLike + ", numAboutComment=" + numAboutComment
				+ ", numAboutReply=" + numAboutReply + ", newComments="
				+ newComments + ", loginScopedUser=" + loginScopedUser + "]";
	}

	private static final int NEW_COMMENT_LIMIT = 3;

	/**
	 * Returns null for null input. Otherwise every field is copied, and read is set through the
	 * inherited setter.
	 */
	public static Notification parseNotification(MobileSecretNotification mobileSecretNotification) {
		SecretNotification notification = null;
		if (mobileSecretNotification != null) {
			notification = new SecretNotification();
			// The Secret gets the id, content, image URL and subscribed flag from the
			// notification, and its fifth argument is passed as null.
			notification.setSecret(new Secret(mobileSecretNotification.getSecretId(), mobileSecretNotification.getContent(),
					mobileSecretNotification.getImageUrl(), mobileSecretNotification.isSubscribed(), null));
			notification.setRead(mobileSecretNotification.isRead());
			notification.setNumAboutLike(mobileSecretNotification.getNumAboutLike());
			notification.setNumAboutComment(mobileSecretNotification.getNumAboutComment());
			notification.setNumAboutReply(mobileSecretNotification.getNumAboutReply());
			notification.setNewComments(Comment.parseComments(mobileSecretNotification.getNewComments()));
			notification.setLoginScopedUser(ScopedUser.parseScopedUser(mobileSecretNotification.getLoginScopedUser()));
		}
		return notification;
	}

	/**
	 * A null or empty input returns a new empty list. parseNotification yields null only for a
	 * null element, so the null check drops null entries: [a, null, b] gives two notifications in
	 * the same order.
	 */
	public static List<Notification> parse(List<MobileSecretNotification> mobileSecretNotifications) {
		List<Notification> notifications = new ArrayList<>();
		if (mobileSecretNotifications == null || mobileSecretNotifications.isEmpty()) {
			return notifications;
		}
		for (MobileSecretNotification mobileSecretNotification : mobileSecretNotifications) {
			Notification notification = parseNotification(mobileSecretNotification);
			if (notification != null) {
				notifications.add(notification);
			}
		}
		return notifications;
	}
}
