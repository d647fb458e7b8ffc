package com.qualeto.android.model.dao;

import android.database.Cursor;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.AppFacade;
import com.qualeto.android.model.helper.DatabaseConnection;
import com.qualeto.model.service.JacksonMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the older DAOs: the signed-in user's database helper, a cursor that close() releases,
 * and JSON for the columns stored as text. A JSON failure is logged and gives null.
 */
public abstract class AbsDao {
	private static final Logger logger = LoggerFactory.getLogger(AbsDao.class);

	protected DatabaseConnection.DatabaseHelper dbHelper = MainApplication.dbConn.getDatabaseHelper();

	protected Cursor cursor;

	protected void close() {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	protected <V> String toJson(V value) {
		try {
			return AppFacade.getJacksonMapper().toJson(value);
		} catch (JacksonMapper.JacksonException e) {
			logger.error(e.toString(), e);
			return null;
		}
	}

	protected <T> T fromJson(String json, Class<T> clazz) {
		try {
			return AppFacade.getJacksonMapper().fromJson(json, clazz);
		} catch (JacksonMapper.JacksonException e) {
			logger.error(e.toString(), e);
			return null;
		}
	}
}
