package com.qualeto.android.mimi.models.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each user's database is built from assets/schema/tables.sql by DatabaseManager. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void newDatabaseHasTheTablesOfTheStores() {
		SQLiteDatabase db = new DatabaseManager(context, "13800000001").getHelper().getWritableDatabase();
		List<String> tables = tables(db);
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList("secret", "feed", "feed_module", "comment",
				"hot_comment", "circle", "survey", "notification", "secret_notification", "sys_notification", "chat",
				"chat_message", "chat_session", "draft", "topic")));
		// feed rows get their id from the database
		db.execSQL("INSERT INTO feed (feed_type, item_type) VALUES ('ALL', 'SECRET')");
		db.execSQL("INSERT INTO feed (feed_type, item_type) VALUES ('ALL', 'SECRET')");
		assertEquals(2, count(db, "SELECT id FROM feed WHERE id IS NOT NULL"));
	}

	@Test
	public void upgradeFrom22RebuildsSecretAndFeedOnly() {
		SQLiteOpenHelper old = new SQLiteOpenHelper(context, "mimi.db_13800000002", null, 22) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE secret (secret_id TEXT)");
				db.execSQL("CREATE TABLE feed (id INTEGER)");
				db.execSQL("CREATE TABLE draft (id TEXT, content TEXT)");
				db.execSQL("INSERT INTO secret VALUES ('s1')");
				db.execSQL("INSERT INTO draft VALUES ('d1', 'kept')");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		old.getWritableDatabase();
		old.close();

		SQLiteDatabase db = new DatabaseManager(context, "13800000002").getHelper().getWritableDatabase();

		assertEquals(0, count(db, "SELECT * FROM secret"));
		assertEquals(0, count(db, "SELECT author_scoped_user FROM secret"));
		assertEquals(0, count(db, "SELECT feed_type_id FROM feed"));
		assertEquals(1, count(db, "SELECT * FROM draft"));
	}

	private static List<String> tables(SQLiteDatabase db) {
		List<String> names = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	private static int count(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
