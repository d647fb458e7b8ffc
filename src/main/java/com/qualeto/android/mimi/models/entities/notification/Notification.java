/*
 * Models a notification that carries only a read flag, and turns a list of mobile-domain
 * notifications into these models. parseNotifications checks each element's runtime type and hands
 * it to the matching subclass parser, so callers get back a mixed list of subclass instances.
 */
package com.qualeto.android.mimi.models.entities.notification;

import com.qualeto.mimi.model.domain.mobile.AbstractMobileNotification;
import com.qualeto.mimi.model.domain.mobile.MobileCircleChangeNotification;
import com.qualeto.mimi.model.domain.mobile.MobileSecretNotification;
import com.qualeto.mimi.model.domain.mobile.MobileSurveyNotification;

import java.util.ArrayList;
import java.util.List;

public class Notification {
	private boolean read;

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * Elements of none of the three checked types are skipped, and so are null elements, since
	 * instanceof is false for null. The result can therefore be shorter than the input, and order
	 * is kept.
	 */
	public static List<Notification> parseNotifications(List<AbstractMobileNotification> notifications) {
		List<Notification> result = new ArrayList<>();
		for (AbstractMobileNotification notification : notifications) {
			if (notification instanceof MobileSecretNotification) {
				result.add(SecretNotification.parseNotification((MobileSecretNotification) notification));
			} else if (notification instanceof MobileSurveyNotification) {
				result.add(SurveyNotification.parse((MobileSurveyNotification) notification));
			} else if (notification instanceof MobileCircleChangeNotification) {
				result.add(CircleChangeNotification.parse((MobileCircleChangeNotification) notification));
			}
		}
		return result;
	}

}
