/*
 * Keeps the notification list in memory backed by NotificationDao, and saves the secrets carried
 * by secret notifications through SecretDao. getNotifications loads from the DAO while the list is
 * empty, and saveNotifications replaces both the list and the stored rows. The delete and update
 * methods search only the in-memory list and write the single change through to the DAO. Observers
 * get BATCH_UPDATE with a null key for a full save, and DELETE or UPDATE with the secret or survey
 * id for a single change.
 */
package com.qualeto.android.mimi.models.cache.notification;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.cache.ObservableCache.ChangeType;
import com.qualeto.android.mimi.models.notification.NotificationDao;
import com.qualeto.android.mimi.models.secret.SecretDao;
import com.qualeto.android.mimi.models.entities.NotificationType;
import com.qualeto.android.mimi.models.entities.notification.Notification;
import com.qualeto.android.mimi.models.entities.notification.SecretNotification;
import com.qualeto.android.mimi.models.entities.notification.SurveyNotification;
import com.qualeto.android.mimi.models.entities.secret.Secret;

import java.util.ArrayList;
import java.util.List;

public class NotificationCache extends ObservableCache {

    /**
     * Empty until it is loaded or saved, and an empty list is treated as not yet loaded.
     */
    private List<Notification> notifications = new ArrayList<Notification>();
    private NotificationDao notificationDao;
    private SecretDao secretDao;

    public NotificationCache(SQLiteDatabase database) {
        this.notificationDao = new NotificationDao(database);
        this.secretDao = new SecretDao(database);
    }

    public List<Notification> getNotifications() {
        if (notifications.isEmpty()) {
            // An empty DAO result leaves the list empty, so the DAO is queried again on the next
            // call.
            notifications = notificationDao.findAll();
        }
        return notifications;
    }

    public void saveNotifications(List<Notification> notifications) {
        // The passed list becomes the cache itself, not a copy, so later changes made by the
        // caller show up here.
        this.notifications = notifications;
        notificationDao.replaceAll(this.notifications);

        // Collects the secret of each SecretNotification and saves them all in one saveAll call;
        // other notification kinds add nothing.
        List<Secret> secrets = new ArrayList<Secret>();
        for (Notification notification : this.notifications) {
            if (notification instanceof SecretNotification) {
                secrets.add(((SecretNotification) notification).getSecret());
            }
        }
        secretDao.saveAll(secrets);

        notifyObservers(ChangeType.BATCH_UPDATE, null);
    }

    /**
     * Removes the first secret notification for the id from memory and from the DAO. When the
     * in-memory list is empty, the DAO is left untouched and false is returned. Returning right
     * after remove stops the for-each from continuing over the changed list.
     */
    public boolean deleteSecretNotification(String secretId) {
        if (!notifications.isEmpty()) {
            for (Notification notification : notifications) {
                if (notification instanceof SecretNotification && ((SecretNotification) notification).getSecret().getId().equals(secretId)) {
                    notifications.remove(notification);
                    notificationDao.deleteByRefId(NotificationType.SECRET, secretId);
                    notifyObservers(ChangeType.DELETE, secretId);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works like deleteSecretNotification, but for survey notifications keyed by survey id.
     */
    public boolean deleteSurveyNotification(String surveyId) {
        if (!notifications.isEmpty()) {
            for (Notification notification : notifications) {
                if (notification instanceof SurveyNotification && ((SurveyNotification) notification).getSurvey().getId().equals(surveyId)) {
                    notifications.remove(notification);
                    notificationDao.deleteByRefId(NotificationType.SURVEY, surveyId);
                    notifyObservers(ChangeType.DELETE, surveyId);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks the matching secret notification read or unread and clears its comment and like
     * counters and its new comments. It then persists the notification and notifies with the
     * secret id.
     */
    public boolean updateSecretNotification(Secret secret, boolean readStatus) {
        if (!notifications.isEmpty()) {
            for (Notification notification : notifications) {
                if (notification instanceof SecretNotification && secret.getId().equals(((SecretNotification) notification).getSecret().getId())) {
                    SecretNotification secretNotification = (SecretNotification) notification;
                    secretNotification.setRead(readStatus);
                    if (secretNotification.getSecret() != secret) {// copy the subscribed flag onto the cached secret
                        secretNotification.getSecret().setSubscribed(secret.isSubscribed());
                    }
                    secretNotification.setNumAboutComment(0);
                    secretNotification.setNumAboutLike(0);
                    secretNotification.setNewComments(null);
                    notificationDao.updateNotification(notification);
                    notifyObservers(ChangeType.UPDATE, secretNotification.getSecret().getId());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Swaps the new notification into the position of the cached secret notification with the same
     * secret id, then persists both the notification and its secret. A notification that isn't a
     * SecretNotification never matches, so false is returned.
     */
    public boolean updateNotification(Notification notification) {
        if (!notifications.isEmpty()) {
            for (Notification cur : notifications) {
                if (cur instanceof SecretNotification && notification instanceof SecretNotification) {
                    SecretNotification secretNotification = (SecretNotification) cur;
                    SecretNotification newNotification = (SecretNotification) notification;
                    if (secretNotification.getSecret().getId().equals(newNotification.getSecret().getId())) {
                        notifications.set(notifications.indexOf(cur), newNotification);

                        notificationDao.updateNotification(newNotification);
                        secretDao.save(newNotification.getSecret());

                        notifyObservers(ChangeType.UPDATE, newNotification.getSecret().getId());
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
