/*
 * Keeps, per push type, the ids of shown notifications keyed by mixedId, and caps each type at
 * three by cancelling the oldest one through NotificationManager. The whole map is read once from
 * a private file via FileHelper into the notifications field, and written back whole after each
 * change, so every public method works on that one in-memory copy. Insertion order in each
 * LinkedHashMap stands for age: the first entry is the oldest. Read and write failures are logged
 * and never thrown to callers.
 */
package com.qualeto.android.model.helper;

import android.app.NotificationManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NotificationCountHelper {
    private static final Logger logger = LoggerFactory.getLogger(NotificationCountHelper.class);
    private static final String FILE_NAME_NOTIFICATION_COUNT = "notifications_count";
    private static final int NOTIFY_COUNT_PER_PUSH_TYPE = 3;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private NotificationManager notificationManager;
    /**
     * Filled lazily by getNotifications. The outer key is the push type name, and each inner map
     * runs from mixedId to notification id, oldest first.
     */
    private Map<String, LinkedHashMap<String, Integer>> notifications;

    /**
     * 记录推送类型下的消息id，同一mixedId的旧消息会被取消
     */
    public void checkAndUpdateNotification(String pushTypeName, String mixedId, Integer notificationId) {
        try {
            // The local refers to the same map as the field, so changes made through it are what
            // saveNotifications writes.
            Map<String, LinkedHashMap<String, Integer>> notifications = getNotifications();

            LinkedHashMap<String, Integer> preNotificationMap = notifications.get(pushTypeName);
            if (preNotificationMap == null) {
                // A new type holds a single entry, so the cap cannot be passed and checkOver is
                // not needed.
                LinkedHashMap<String, Integer> newNotificationMap = new LinkedHashMap<String, Integer>();
                newNotificationMap.put(mixedId, notificationId);
                notifications.put(pushTypeName, newNotificationMap);

                saveNotifications();
            } else {
                Integer preNotificationId = preNotificationMap.get(mixedId);
                if (preNotificationId == null) {
                    preNotificationMap.put(mixedId, notificationId);
                    // Example with the cap of 3: entries a, b and c plus the new d make four, so
                    // checkOver cancels a's notification and drops a.
                    checkOver(preNotificationMap);

                    saveNotifications();
                } else {
                    // A repeated mixedId replaces its notification: the old one is cancelled and
                    // the count stays the same, so no cap check is needed.
                    notificationManager.cancel(preNotificationId.intValue());
                    // 先移除再放入，使该消息排到最后
                    preNotificationMap.remove(mixedId);
                    preNotificationMap.put(mixedId, notificationId);
                    saveNotifications();
                }
            }
        } catch (Exception e) {
            logger.warn("Fail to read notification count from file", e);
        }
    }

    /**
     * 从本地缓存删除指定id的消息
     */
    public void removeRecord(String pushTypeName, Integer notificationId) {
        try {
            Map<String, LinkedHashMap<String, Integer>> notifications = getNotifications();
            LinkedHashMap<String, Integer> notifyMap = notifications.get(pushTypeName);
            // The containsValue check skips the scan and the save when the id is absent. The
            // notification itself is not cancelled here.
            if (notifyMap != null && notifyMap.containsValue(notificationId)) {
                Iterator<Map.Entry<String, Integer>> iterator = notifyMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> entry = iterator.next();
                    if (entry.getValue().intValue() == notificationId.intValue()) {
                        iterator.remove();
                        // Only the first entry holding this id is removed.
                        break;
                    }
                }
                saveNotifications();
            }
        } catch (Exception e) {
            logger.warn("Fail to remove notification from cache", e);
        }
    }

    /**
     * Removes at most one entry, the first in iteration order, which is the oldest. Callers add
     * exactly one entry before calling, so one removal brings the size back down to the cap.
     */
    private void checkOver(LinkedHashMap<String, Integer> notifyMap) {
        // 移除最早的消息
        if (notifyMap.size() > NOTIFY_COUNT_PER_PUSH_TYPE) {
            Iterator<Map.Entry<String, Integer>> iterator = notifyMap.entrySet().iterator();
            Map.Entry<String, Integer> entry = iterator.next();
            notificationManager.cancel(entry.getValue().intValue());
            iterator.remove();
        }
    }

    private Map<String, LinkedHashMap<String, Integer>> getNotifications()
            throws JacksonMapper.JacksonException {
        // Loaded only on first use. Later calls return the cached map even if the file has
        // changed.
        if (notifications == null) {
            notifications = fileHelper.readPrivate(FILE_NAME_NOTIFICATION_COUNT,
                    new TypeReference<Map<String, LinkedHashMap<String, Integer>>>() {
                    });
        }
        return notifications;
    }

    /**
     * Write failures are only logged, so the in-memory map can be ahead of the file until the next
     * successful save.
     */
    private void saveNotifications() {
        try {
            fileHelper.writePrivate(FILE_NAME_NOTIFICATION_COUNT, notifications);
        } catch (IOException e) {
            logger.warn("Fail to update notification count to file", e);
        }
    }
}
