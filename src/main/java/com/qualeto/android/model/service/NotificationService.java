/*
 * Holds the current notification list in memory and loads it from NotificationDao while the list
 * is empty. putNotifications replaces and stores the list, with each notification's secret, only
 * when the incoming list looks different. The update and remove methods change the first cached
 * entry matching a secret id and its stored row, and return whether a match was found.
 */
package com.qualeto.android.model.service;

import com.qualeto.android.model.dao.NotificationDao;
import com.qualeto.android.model.dao.SecretDao;
import com.qualeto.android.model.entity.Notification;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NotificationService {
	private static NotificationService instance;
	
	private List<Notification> cachedNotifications = new ArrayList<Notification>();
	
	private NotificationDao notificationDao = new NotificationDao();
	private SecretDao secretDao = new SecretDao();

	private NotificationService() {}
	
	public static NotificationService getInstance() {
		if (instance == null) {
			instance = new NotificationService();
		}
		return instance;
	}
	
	/**
	 * An empty cached list triggers a DAO read on every call until a non-empty list is loaded.
	 */
	public List<Notification> getNotifications() {
		if (cachedNotifications.isEmpty()) {
			cachedNotifications = notificationDao.getNotifications();
		}
		return cachedNotifications;
	}
	
	/**
	 * Cheaper checks run before the full equals: either list empty, different sizes, or a
	 * different first secret. Because either list being empty takes the branch, an empty incoming
	 * list also replaces and stores over the cache.
	 */
	public void putNotifications(List<Notification> notifications) {
		// 如果有变化，则认为是新的list
		if (Utils.isEmpty(cachedNotifications) 
				|| Utils.isEmpty(notifications)
				|| cachedNotifications.size() != notifications.size() 
				|| !cachedNotifications.get(0).getSecret().equals(notifications.get(0).getSecret())
				|| !cachedNotifications.equals(notifications)) {
			
			cachedNotifications = notifications;
			notificationDao.putNotifications(cachedNotifications);
			
			List<Secret> secrets = new ArrayList<Secret>();
			for (Notification n : cachedNotifications) {
				secrets.add(n.getSecret());
			}
			secretDao.create(secrets);
		}
	}
	
	/**
	 * The element is removed inside the for-each loop and followed straight by break, so the
	 * iterator never advances over the changed list.
	 */
	public boolean removeNotificationBySecretId(String secretId) {
		boolean removed = false;
		if (!cachedNotifications.isEmpty()) {
			for (Notification n : cachedNotifications) {
				if (n.getSecret().getId().equals(secretId)) {
					cachedNotifications.remove(n);
					notificationDao.deleteNotificationBySecretId(secretId);
					removed = true;
					break;
				}
			}
		}
		return removed;
	}
	
	/**
	 * Matches by secret id. The subscribed flag is copied only when the notification holds a
	 * different Secret object, since the same object already carries it. newComments is cleared
	 * before the row is written.
	 */
	public boolean updateNotificationWithSecret(Secret secret, boolean isRead) {
		boolean updated = false;
		if (!cachedNotifications.isEmpty()) {
			for (Notification n : cachedNotifications) {
				if (secret.getId().equals(n.getSecret().getId())) {
					n.setRead(isRead);
					if (n.getSecret() != secret) {
						n.getSecret().setSubscribed(secret.isSubscribed());
					}
					n.setNewComments(null);
					notificationDao.updateNotification(n);
					updated = true;
					break;
				}
			}
		}
		return updated;
	}
	
	/**
	 * indexOf finds the first element equal to n, and that slot is replaced by targetNotification.
	 * The new notification and its secret are then written.
	 */
	public boolean updateNotification(Notification targetNotification) {
		boolean updated = false;
		if (!cachedNotifications.isEmpty()) {
			for (Notification n : cachedNotifications) {
				if (n.getSecret().getId().equals(targetNotification.getSecret().getId())) {
					cachedNotifications.set(cachedNotifications.indexOf(n), targetNotification);
					n = targetNotification;
					notificationDao.updateNotification(n);
					secretDao.createOrUpdate(n.getSecret());
					updated = true;
					break;
				}
			}
		}
		return updated;
	}
	
	public void clear() {
		cachedNotifications.clear();
		cachedNotifications = null;
		instance = null;
	}
	
}
