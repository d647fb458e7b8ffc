package com.qualeto.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of MqttDatabasePersistence: one table of key and message per client and server,
 * created when first asked for.
 */
public class MqttDbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "mqtt_persistence.db";
	private static final int DB_VERSION = 1;

	private static MqttDbHelper instance;

	private final String tableName;

	private MqttDbHelper(Context context, String tableName) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
		this.tableName = tableName;
	}

	/**
	 * Non-alphanumeric characters of the client id and server URI become '_' in the table name.
	 */
	public static synchronized MqttDbHelper getInstance(Context context, String clientId, String serverURI) {
		String tableName = ("mqtt_" + clientId + "_" + serverURI).replaceAll("[^A-Za-z0-9_]", "_");
		if (instance == null || !instance.tableName.equals(tableName)) {
			instance = new MqttDbHelper(context, tableName);
		}
		instance.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + tableName
				+ " (key TEXT PRIMARY KEY, message BLOB)");
		return instance;
	}

	public String getTableName() {
		return tableName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
