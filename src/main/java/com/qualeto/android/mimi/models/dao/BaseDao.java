/*
 * Base class for the SQLite DAOs. It holds the database handle and static JSON helpers that
 * convert between objects and strings through the application's shared mapper. On a mapper error
 * the helpers log it and return null rather than throwing, so callers must accept null results.
 */
package com.qualeto.android.mimi.models.dao;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.mimi.models.AppModels;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDao {
    protected static final Logger logger = LoggerFactory.getLogger(BaseDao.class);
	protected SQLiteDatabase db;
	
	/**
	 * Static and set again by every DAO constructor, so the static helpers need at least one DAO
	 * to have been built first.
	 */
	private static ApiErrors jacksonMapper;
	
	public BaseDao(SQLiteDatabase db) {
		this.db = db;
		jacksonMapper = AppModels.getInstance().getJsonMapper();
	}
	
	protected static <T> T fromJson(String json, Class<T> clazz) {
		try {
			return jacksonMapper.fromJson(json, clazz);
		} catch (ApiErrors.ApiServerException e) {
			logger.error(e.toString(), e);
			return null;
		}
	}
	
	protected static <V> String toJson(V value) {
		try {
			return jacksonMapper.toJson(value);
		} catch (ApiErrors.ApiServerException e) {
			logger.error(e.toString(), e);
			return null;
		}
	}

    protected static <T> T fromJson(String s, TypeReference<T> typeRef) {
        try {
            return jacksonMapper.fromJson(s, typeRef);
        } catch (ApiErrors.ApiServerException e) {
            logger.error(e.toString(), e);
            return null;
        }
    }
	
	/**
	 * Appends each token's string form with no separators; a null token becomes the text "null".
	 */
	protected String getSql(Object... tokens) {
		StringBuilder sb = new StringBuilder();
		for (Object t : tokens) {
			sb.append(t);
		}
		return sb.toString();
	}
}
