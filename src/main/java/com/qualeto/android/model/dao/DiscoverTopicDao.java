/*
 * Caches topics in the topic table: get reads every row back as MobileTopic objects, and save
 * replaces the whole table with the given list.
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.mimi.model.domain.mobile.MobileTopic;

import java.util.ArrayList;
import java.util.List;

public class DiscoverTopicDao extends AbsDao {
	private static final String TABLE = "topic";

	private static final String COL_ID = "id";
	/**
	 * 名称
	 */
	private static final String COL_NAME = "name";
	/**
	 * 图片
	 */
	private static final String COL_IMAGE_URL = "image_url";

	public List<MobileTopic> get() {
		List<MobileTopic> topics = new ArrayList<MobileTopic>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		cursor = db.rawQuery("SELECT * FROM " + TABLE, null);

		// There is no ORDER BY, so topics come back in SQLite's row order; an empty table gives an
		// empty list.
		while (cursor.moveToNext()) {
			MobileTopic t = new MobileTopic(
					cursor.getString(cursor.getColumnIndex(COL_ID)),
					cursor.getString(cursor.getColumnIndex(COL_NAME)),
					cursor.getString(cursor.getColumnIndex(COL_IMAGE_URL)));

			topics.add(t);
		}
		close();

		return topics;
	}

	public void save(List<MobileTopic> topics) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The delete runs before the transaction begins and is committed on its own. If an insert
		// then throws, the table is left empty rather than holding the old topics.
		delete(db);
		db.beginTransaction();
		try {
			for (MobileTopic t : topics) {
				ContentValues values = new ContentValues();
				values.put(COL_ID, t.getId());
				values.put(COL_NAME, t.getName());
				values.put(COL_IMAGE_URL, t.getImageUrl());

				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}

	/**
	 * delete all topic
	 */
	private void delete(SQLiteDatabase db) {
		db.delete(TABLE, null, null);
	}
}
