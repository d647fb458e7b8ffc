/*
 * Holds the current topic list in memory and in TopicDao. setTopics swaps the list reference,
 * replaces all stored rows, then sends observers a BATCH_UPDATE with no key.
 */
package com.qualeto.android.mimi.models.cache;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.dao.TopicDao;
import com.qualeto.android.mimi.models.entities.discover.Topic;

import java.util.ArrayList;
import java.util.List;

public class TopicCache extends ObservableCache {

    private TopicDao topicDao;

    private List<Topic> topics;

    public TopicCache(SQLiteDatabase db) {
        topics = new ArrayList<Topic>();
        topicDao = new TopicDao(db);
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
        topicDao.replaceAll(topics);
        notifyObservers(ChangeType.BATCH_UPDATE, null);
    }

}
