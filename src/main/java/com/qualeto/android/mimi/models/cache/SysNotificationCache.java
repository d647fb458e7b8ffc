/*
 * Keeps system notifications in one list, loaded from SysNotificationDao at construction, and
 * mirrors each change into the table. After every save or replace, the list is sorted newest first
 * by create time and observers get a BATCH_UPDATE with a null key, so index 0 is the latest
 * notification. The list as loaded is not sorted until then.
 */
package com.qualeto.android.mimi.models.cache;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.dao.SysNotificationDao;
import com.qualeto.android.mimi.models.entities.SysNotification;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SysNotificationCache extends ObservableCache {

    private List<SysNotification> notifications;

    private NotificationComparator comparator;
    private SysNotificationDao notificationDao;

    public SysNotificationCache(SQLiteDatabase database) {
        notificationDao = new SysNotificationDao(database);
        notifications = notificationDao.loadAll();

        comparator = new NotificationComparator();
    }

    /**
     * Returns the live list, so callers see later saves, sorts and replacements.
     */
    public List<SysNotification> getNotifications() {
        return notifications;
    }

    private void sortNotifications() {
        Collections.sort(notifications, comparator);
        notifyObservers(ChangeType.BATCH_UPDATE, null);
    }

    public SysNotification getLatestNotification() {
        if (!AppUtils.isCollectionEmpty(notifications)) {
            return notifications.get(0);
        }

        return null;
    }

    public SysNotification findNotification(String notificationId) {
        SysNotification result = null;
        for (SysNotification notification : notifications) {
            if (StringUtils.equals(notificationId, notification.getId())) {
                result = notification;
                break;
            }
        }

        return result;
    }

    public void saveNotification(SysNotification notification) {
        SysNotification notificationExist = findNotification(notification.getId());
        if (notificationExist != null) {
            // If the same instance is already in the list, it stays where it is but is still saved
            // and re-sorted; a different instance with the same id replaces the old one at the
            // front.
            if (notificationExist != notification) {
                notifications.remove(notificationExist);
                notifications.add(0, notification);
            }
        }
        else {
            notifications.add(0, notification);
        }

        notificationDao.save(notification);
        sortNotifications();
    }

    public void replaceNotifications(List<SysNotification> notifications) {
        // The existing list is cleared and refilled rather than replaced, so a list obtained
        // earlier from getNotifications shows the new content.
        this.notifications.clear();

        this.notifications.addAll(notifications);
        notificationDao.deleteAll();
        notificationDao.saveAll(this.notifications);
        sortNotifications();
    }

    public void clearNotifications() {
        List<SysNotification> notifications = new ArrayList<SysNotification>();
        replaceNotifications(notifications);
    }

    // newest first
    public class NotificationComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByCreateTime((SysNotification)lhs, (SysNotification)rhs);
        }

        public int compareByCreateTime(SysNotification lhs, SysNotification rhs) {
            // Uses the sign of the long difference instead of casting it to int, so large gaps
            // keep their sign; for example, lhs 100 and rhs 200 give 1, which puts 200 first.
            long diff = rhs.getCreateTime() - lhs.getCreateTime();
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
