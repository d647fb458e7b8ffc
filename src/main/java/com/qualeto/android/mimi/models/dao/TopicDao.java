/*
 * Replaces the whole topic table: it deletes every row, then inserts each topic's id, name and
 * image URL inside one transaction. The delete runs before the transaction begins, so it is not
 * rolled back if an insert fails.
 */
package com.qualeto.android.mimi.models.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.entities.discover.Topic;

import java.util.List;

public class TopicDao extends BaseDao {

	public TopicDao(SQLiteDatabase db) {
		super(db);
	}
	
	public void replaceAll(List<Topic> topics) {
		clearTopics(db);
		
		db.beginTransaction();
		try {
			for(Topic topic : topics) {
				ContentValues values = new ContentValues();
				values.put("id", topic.getId());
				values.put("name", topic.getName());
				values.put("image_url", topic.getImageUrl());
				db.insert("topic", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private void clearTopics(SQLiteDatabase db) {
		db.delete("topic", null, null);
	}
}
