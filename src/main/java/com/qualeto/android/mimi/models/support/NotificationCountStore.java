package com.qualeto.android.mimi.models.support;

import android.app.NotificationManager;
import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 状态栏通知条数
 */
public class NotificationCountStore {

    private final static Logger logger = LoggerFactory.getLogger(NotificationCountStore.class);
    private FileCache store = AppModels.getInstance().getFileCache();
    private NotificationManager notificationManager = (NotificationManager) MainApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

    // 使用顺序key的Map，自动去除重复元素
    private Map<String, LinkedHashMap<String, Integer>> counts;

    /**
     * Keeps, per push type, the notification ids of at most three push ids in insertion order. One
     * already listed has the old notification cancelled and becomes newest. Load and save failures
     * are only logged.
     */
    public void updateCount(String pushTypeName, String pushId, Integer notificationId)
    {
        try {
            final Map<String, LinkedHashMap<String, Integer>> c = loadCounts();

            final LinkedHashMap<String, Integer> currentCounts = c.get(pushTypeName);
            if(currentCounts==null){
                LinkedHashMap<String, Integer> newCounts = new LinkedHashMap<String, Integer>();
                newCounts.put(pushId, notificationId);
                c.put(pushTypeName, newCounts);
                saveCounts();
            }
            else{
                final Integer id = currentCounts.get(pushId);

                if(id == null){
                    currentCounts.put(pushId, notificationId); //有新用户
                    dropOldest(currentCounts); //如果超过三位，删除最老的通知
                    saveCounts();
                }
                else { //重复通知
                    notificationManager.cancel(id);
                    // The remove is needed before the put. Re-putting an existing key keeps its
                    // old position in a LinkedHashMap, so the entry would not become newest.
                    currentCounts.remove(pushId);
                    currentCounts.put(pushId, notificationId); //删除原有通知
                    saveCounts();
                }
            }
        }
        catch (Exception e)
        {
            logger.warn("Fail to read notification count from file", e);
        }
    }

    /**
     * Once a fourth user arrives, the first-inserted entry is cancelled and dropped. For example,
     * users A, B and C followed by D cancels A's notification.
     */
    private void dropOldest(LinkedHashMap<String, Integer> currentCounts)
    {
        if(currentCounts.size() >3)
        {
            final Iterator<Entry<String, Integer>> iter = currentCounts.entrySet().iterator();
            final Entry<String, Integer> first = iter.next();
            notificationManager.cancel(first.getValue());
            iter.remove();
        }
    }

    /**
     * The file is read only on first use. Later calls and saveCounts work on this cached map.
     */
    private Map<String, LinkedHashMap<String, Integer>> loadCounts()
    {
        if(counts==null){
            counts = store.read("notifications_count", new TypeReference<Map<String, LinkedHashMap<String, Integer>>>() {});}
        return counts;
    }

    private void saveCounts()
    {
        try {
            store.writeObject("notifications_count", counts);
        }
        catch (Exception e)
        {
            logger.warn("Fail to update notification count to file", e);
        }
    }
}
