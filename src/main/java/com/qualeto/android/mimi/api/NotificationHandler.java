/*
 * Loads the user's notifications from one endpoint and keeps the notification cache and listeners
 * in step. Reload and refresh send the same request and differ only in the NotificationEvent put
 * in the body. onResponse reads that event back so each result is labelled with the action that
 * caused it. Local changes such as mark-read, remove and update edit the cache and notify only
 * when the cache reports a change. Both fetches also send a pending result with status -1.
 */
package com.qualeto.android.mimi.api;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.notification.Notification;
import com.qualeto.android.mimi.models.entities.notification.NotificationResult;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.domain.NotificationResp;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationHandler extends BaseController {
	private static final Logger LOG = LoggerFactory
			.getLogger(NotificationHandler.class);

	public NotificationHandler() {
		network.register("notifications/v2", this);
	}

	/**
	 * Tells listeners which action produced a NotificationResult.
	 */
	public static enum NotificationEvent {
		RELOAD, REFRESH, REMOVE, UPDATE
	}

	@Override
	public void onResponse(ApiRequest request, JsonApiResponse response) {
		// The body is the map built by refreshNotifications or reloadNotifications, which carries
		// the event to label the result.
		@SuppressWarnings("unchecked")
		Map<String, Object> body = (Map<String, Object>) request.getBody();
		NotificationEvent notificationEvent = (NotificationEvent) body
				.get("notificationEvent");

		// A non-zero status passes the server's message with a null list and leaves the cache
		// unchanged.
		if (response.getStatusCode() != 0) {
			notifyChanged(new NotificationResult(response.getStatusCode(),
					response.getErrMsg(), null, notificationEvent));
		} else {
			NotificationResult result = null;
			try {
				// Parses the data into NotificationResp with the AppModels JSON mapper, then turns
				// its entries into Notification objects.
				List<Notification> notifications = Notification
						.parseNotifications(AppModels.getInstance()
								.getJsonMapper()
								.parse(response.getJsonData().toString(),
										NotificationResp.class)
								.getNotifications());
				result = new NotificationResult(
						0, null,
						notifications, notificationEvent);

				// The cache is saved only after parsing succeeds. A failure in either step
				// replaces the result with -1004 and the localized "operation failed" message.
				models.getNotificationCache().saveNotifications(
						notifications);
			} catch (Exception e) {
				LOG.warn(e.toString(), e);
				result = new NotificationResult(
						-1004,
						context.getString(R.string.toast_operation_failed),
						null, notificationEvent);
			}
			notifyChanged(result);
		}
	}

	/**
	 * With cached notifications, marks each one read and sends them at once under RELOAD, and
	 * fetches again only if reload is true. With none cached, null or empty, it always fetches.
	 * For example, reload false with 3 cached stays local, while reload false with 0 cached goes
	 * to the network.
	 */
	public void markAllRead(boolean reload) {
		List<Notification> notifications = models.getNotificationCache()
				.getNotifications();

		if (notifications != null && !notifications.isEmpty()) {
			for (Notification n : notifications) {
				// Changes the objects the cache returned; no save call follows here.
				n.setRead(true);
			}
			notifyChanged(new NotificationResult(
					0, null, notifications,
					NotificationEvent.RELOAD));
			if (reload) {
				reloadNotifications();
			}
		} else {
			reloadNotifications();
		}
	}

	public void refreshNotifications() {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("notificationEvent", NotificationEvent.REFRESH);

		// Same URL and name as reloadNotifications; only the event in the body differs.
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET,
				"notifications/v2", "loadNotifications",
				Collections.<String, Object> emptyMap(), body);

		network.send(request);
		// Status -1 marks the refresh as pending once the request is sent.
		notifyChanged(new NotificationResult(
				-1, null, null,
				NotificationEvent.REFRESH));
	}

	private void reloadNotifications() {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("notificationEvent", NotificationEvent.RELOAD);

		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET,
				"notifications/v2", "loadNotifications",
				Collections.<String, Object> emptyMap(), body);

		network.send(request);
		notifyChanged(new NotificationResult(
				-1, null, null,
				NotificationEvent.RELOAD));
	}

	public void removeNotification(String secretId) {
		// The cache's boolean says whether anything was deleted; if not, listeners hear nothing.
		// If so, the whole current list is sent.
		if (models.getNotificationCache().deleteSecretNotification(secretId)) {
			notifyChanged(new NotificationResult(
					0, null, models
							.getNotificationCache().getNotifications(),
					NotificationEvent.REMOVE));
		}
	}

	public void updateSecret(Secret secret) {
		if (models.getNotificationCache().updateSecretNotification(secret, true)) {
			notifyChanged(new NotificationResult(
					0, null, models.getNotificationCache().getNotifications(), NotificationEvent.UPDATE));
		}
	}

	public void updateNotification(Notification notification) {
		if (models.getNotificationCache().updateNotification(notification)) {
			notifyChanged(new NotificationResult(
					0, null, models.getNotificationCache().getNotifications(), NotificationEvent.UPDATE));
		}
	}

	/**
	 * A survey removal is reported with the UPDATE event, together with the full current list.
	 */
	public void removeSurveyNotification(String surveyId) {
		if (models.getNotificationCache().deleteSurveyNotification(surveyId)) {
			notifyChanged(new NotificationResult(
					0, null, models.getNotificationCache().getNotifications(), NotificationEvent.UPDATE));
		}
	}
}
