/*
 * Reads table definitions from the schema/tables.sql asset and uses regular expressions over that
 * text to create one named table or to drop every table it defines. Errors for tables that already
 * exist or are missing are recognized by their message text and not logged, so create and drop can
 * be run repeatedly.
 */
package com.qualeto.android.mimi.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaHelper {

	private static final Logger logger = LoggerFactory.getLogger(SchemaHelper.class);

	public static String readSchema(Context context) {
		String schema = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open("schema/tables.sql")));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined with no separator, so a token at the end of a line needs
				// trailing whitespace on that line or it merges with the start of the next line.
				schema += line;
			}
		} catch (IOException e) {
			logger.warn("Exception when read tables.sql: " + e);
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(reader);
		}
		return schema;
	}

	public static String createTableStatementPattern(String tableName) {
		// The table name is placed into the regex unescaped. The match runs from "CREATE TABLE
		// name (" to the last ")" before the next ";", so "CREATE TABLE users (id INTEGER);"
		// yields everything but the semicolon.
		return "CREATE TABLE " + tableName + "\\s*\\([^;]*\\)";
	}

	public static String createTablePattern() {
		return "CREATE TABLE ([\\S]+)\\s*\\(";
	}

	public static void createTable(SQLiteDatabase db, String schema, String tableName) {
		Pattern p = Pattern.compile(createTableStatementPattern(tableName), Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(schema);
		// Every matching statement is executed, so a table defined twice in the schema runs twice
		// and the second run hits the already-exists case.
		while (m.find()) {
			String sql = m.group(0);
			try {
				db.execSQL(sql);
			} catch (SQLException e) {
				if (!e.getMessage().contains("table " + tableName + " already exists")) {
					logger.error("SQL exec error when CREATE TABLE " + tableName, e);
				}
			}
		}
	}

	public static void dropTable(SQLiteDatabase db, String tableName) {
		try {
			String sql = "DROP TABLE " + tableName;
			db.execSQL(sql);
		} catch (SQLException e) {
			// Could be "no such table" error.
			if (!e.getMessage().contains("no such table: " + tableName)) {
				logger.error("SQL exec error when DROP TABLE " + tableName, e);
			}
		}
	}

	public static void dropTablesFromSchema(SQLiteDatabase db, String schema) {
		Pattern p = Pattern.compile(createTablePattern(), Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(schema);
		while (m.find()) {
			String table = m.group(1);
			dropTable(db, table);
		}
	}
}
