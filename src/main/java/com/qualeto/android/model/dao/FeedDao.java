/*
 * Stores feed rows, each pointing at a secret and tagged with a FeedType and a source, and reads
 * them back joined with secret. parse is the row reader that other DAOs also call on their own
 * joins. createOrUpdate writes a module's secrets as new feed rows and returns the generated row
 * ids.
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.model.domain.BaseFeedModule;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.entity.Feed;
import com.qualeto.android.model.entity.Secret;

import java.util.ArrayList;
import java.util.List;

public class FeedDao extends AbsDao {

	private static final String TABLE = "feed";

	/**
	 * primary key
	 */
	private static final String COL_FEED_ID = "id";

	/**
	 * @see FeedType
	 */
	private static final String COL_FEED_TYPE = "type";

	/**
	 * feed在哪里被用户找到的。
	 */
	private static final String COL_SOURCE = "source";

	/**
	 * Foreign key
	 */
	private static final String COL_SECRET_ID = "secret_id";

	public static Feed parse(Cursor cursor) {
		Feed feed = new Feed();

		feed.setId(cursor.getLong(cursor.getColumnIndex(COL_FEED_ID)));
		// values()[n] turns the stored ordinal back into a FeedType. A number outside the enum's
		// range throws ArrayIndexOutOfBoundsException, and reordering FeedType changes what stored
		// rows mean.
		feed.setFeedType(FeedType.values()[cursor.getInt(cursor
				.getColumnIndex(COL_FEED_TYPE))]);
		feed.setSource(cursor.getString(cursor.getColumnIndex(COL_SOURCE)));

		Secret secret = SecretDao.parse(new Secret(), cursor);
		// The source is kept per feed row, so it is copied onto the Secret for callers that keep
		// only the Secret.
		secret.setSource(feed.getSource());
		feed.setSecret(secret);

		return feed;
	}

	public List<Secret> get(FeedType ft) {
		List<Secret> secrets = new ArrayList<Secret>();
		int feedType = ft.ordinal();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		cursor = db
				.rawQuery(
						"SELECT * FROM "
								+ TABLE
								+ " f INNER JOIN "
								+ "secret"
								+ " s ON f."
								+ FeedDao.COL_SECRET_ID
								+ " = s."
								+ "secret_id"
								+ " WHERE f."
								+ FeedDao.COL_FEED_TYPE
								+ " = "
								+ feedType, null);

		try {
			while (cursor.moveToNext()) {
				Feed feed = FeedDao.parse(cursor);
				secrets.add(feed.getSecret());
			}
		} finally {
			close();
		}

		return secrets;
	}

	/**
	 * save feeds, return all current feed的ID， 用来存储discover topic secret到数据库中
	 */
	public List<Long> createOrUpdate(BaseFeedModule feedModule, boolean isDeleteAllFirst) {
		List<Long> savedFeedIds = new ArrayList<Long>();

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// When isDeleteAllFirst is set, every feed of the module's type is removed first, outside
		// the transaction.
		if (isDeleteAllFirst) {
			deleteByFeedType(db, feedModule.getFeedType());
		}

		db.beginTransaction();
		try {
			List<Secret> secrets = feedModule.getSecrets();

			for (Secret s : secrets) {
				ContentValues values = new ContentValues();
				values.put(COL_FEED_TYPE, feedModule.getFeedType().ordinal());
				values.put(COL_SOURCE, s.getSource());
				values.put(COL_SECRET_ID, s.getId());

				// insert returns the new rowid, or -1 on failure. Failed rows are left out, so 3
				// secrets with one failed insert give 2 ids.
				long feedId = db.insert(TABLE, null, values);
				if (feedId > -1) {
					savedFeedIds.add(feedId);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

		return savedFeedIds;
	}

	/**
	 * delete all feeds of the given type
	 */
	private void deleteByFeedType(SQLiteDatabase db, FeedType feedType) {
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(COL_FEED_TYPE).append("=").append(feedType.ordinal());
		db.delete(TABLE, whereClause.toString(), null);
	}

}
