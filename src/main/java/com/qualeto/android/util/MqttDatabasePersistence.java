/*
 * Keeps the MQTT client's in-flight messages in a SQLite table, under the persistence contract the
 * Paho client calls into. open must run first: it gets the database for the client id and server
 * URI through MqttDbHelper. Every other operation except close throws MqttPersistenceException
 * while db is still null. Each message becomes one row holding its key and a single blob of its
 * header and payload bytes back to back.
 */
package com.qualeto.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttPersistable;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.internal.MqttPersistentData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttDatabasePersistence implements MqttClientPersistence {
	private static final Logger logger = LoggerFactory
			.getLogger(MqttDatabasePersistence.class);
	private static final String[] QUERY_COLUMN_KEY = new String[] { "key" };
	private static final String[] QUERY_COLUMN_MESSAGE = new String[] { "message" };
	private SQLiteDatabase db = null;
	private MqttDbHelper dbHelper;
	private Context context;

	public MqttDatabasePersistence(Context context) {
		this.context = context;
	}

	@Override
	public void open(String clientId, String serverURI)
			throws MqttPersistenceException {
		// The helper chosen here also supplies the table name used by every later query.
		dbHelper = MqttDbHelper.getInstance(context, clientId, serverURI);
		db = dbHelper.getWritableDatabase();
	}

	@Override
	public void close() throws MqttPersistenceException {
		db.close();
	}

	@Override
	public void put(String key, MqttPersistable message)
			throws MqttPersistenceException {
		checkIsOpen();

		// Copies only the used slice of each array: header bytes from their offset for their
		// length, then the payload slice appended when there is one. A 2-byte header and a 5-byte
		// payload become one 7-byte blob.
		byte[] source = ArrayUtils.subarray(message.getHeaderBytes(),
				message.getHeaderOffset(),
				message.getHeaderOffset() + message.getHeaderLength());
		if (message.getPayloadBytes() != null) {
			source = ArrayUtils.addAll(
					source,
					ArrayUtils.subarray(message.getPayloadBytes(),
							message.getPayloadOffset(),
							message.getPayloadOffset()
									+ message.getPayloadLength()));
		}
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("message", source);
		// A failed insert is only logged; the caller gets no exception and the message is not
		// stored.
		if (db.insert(dbHelper.getTableName(), null, values) == -1) {
			logger.debug("Save MQTT message error[key=" + key + "]");
		}
	}

	@Override
	public MqttPersistable get(String key) throws MqttPersistenceException {
		checkIsOpen();

		Cursor cursor = db.query(dbHelper.getTableName(),
				QUERY_COLUMN_MESSAGE, "key=?", new String[] { key }, null,
				null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					byte[] bt = cursor.getBlob(0);
					// The stored blob comes back entirely as header bytes with a null payload, so
					// the concatenated bytes are returned as they were saved.
					return new MqttPersistentData(key, bt, 0, bt.length, null,
							0, 0);
				}
			} finally {
				cursor.close();
			}
		}

		// Null when no row matches the key or the query gives no cursor.
		return null;
	}

	@Override
	public void remove(String key) throws MqttPersistenceException {
		checkIsOpen();

		db.delete(dbHelper.getTableName(), "key=?", new String[] { key });
	}

	@Override
	public Enumeration<?> keys() throws MqttPersistenceException {
		checkIsOpen();

		Enumeration<String> keys = null;

		Cursor cursor = db.query(dbHelper.getTableName(), QUERY_COLUMN_KEY,
				null, null, null, null, null);
		if (cursor != null) {
			try {
				// Every key is copied into the Vector before the cursor closes, because the
				// returned Enumeration outlives it.
				Vector<String> keyList = new Vector<String>(cursor.getCount());
				while (cursor.moveToNext()) {
					keyList.add(cursor.getString(0));
				}
				keys = keyList.elements();
			} finally {
				cursor.close();
			}
		}

		// Null only when the query gives no cursor; an empty table yields an empty enumeration.
		return keys;
	}

	@Override
	public void clear() throws MqttPersistenceException {
		checkIsOpen();

		db.delete(dbHelper.getTableName(), null, null);
	}

	@Override
	public boolean containsKey(String key) throws MqttPersistenceException {
		checkIsOpen();
		boolean ret = false;
		// The limit "1" stops at the first match, so the count is 0 or 1.
		Cursor cursor = db.query(dbHelper.getTableName(), QUERY_COLUMN_KEY,
				"key=?", new String[] { key }, null, null, null, "1");
		if (cursor != null) {
			try {
				ret = cursor.getCount() > 0;
			} finally {
				cursor.close();
			}
		}
		return ret;
	}
	
	private void checkIsOpen() throws MqttPersistenceException {
		if (db == null)
			throw new MqttPersistenceException();
	}
}
