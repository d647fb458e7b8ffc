/*
 * Opens one SQLite database per logged-in user and keeps its helper in a static field shared by
 * all DatabaseConnection objects. setUserId swaps that helper when the id changes and shuts the
 * old one down in the background; getDatabaseHelper returns null until then. Each DatabaseHelper
 * owns a single low-priority thread for queued database work and builds its tables from a SQL
 * script in the assets. It upgrades older files step by step, and drops a table when altering it
 * fails, before the script is rerun.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualeto.android.mimi.util.NamedThreadFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>SQLite 连接器</p>
 * <p/>
 * <p>数据库名 根据 用户ID 进行命名</p>
 */
public class DatabaseConnection {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseConnection.class);

    // not the newer generation's "mimi.db" (schema 23), which the same user's files sit beside
    private static final String DB_NAME = "mimi.older.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which runs one step per version passed.
     */
    private static final int DB_CURRENT_VERSION = 4;

    // 当前登录用户的id
    private String currentUserId;
    private Context context;

    // 保存现在用户可用的数据库连接
    private static DatabaseHelper helper;

    public DatabaseConnection(Context context) {
        super();
        this.context = context;
    }

    public DatabaseHelper getDatabaseHelper() {
        return helper;
    }

    /**
     * 设置 userId
     * <p/>
     */
    public void setUserId(String newUserId) {
        if (StringUtils.isEmpty(newUserId)) {
            return;
        }
        // currentUserId belongs to this object while helper is static, so the check compares only
        // against the id last set on this object.
        if (StringUtils.equals(newUserId, currentUserId)) {
            return;
        }

        currentUserId = newUserId;

        if (helper != null) {
            // Returns at once; the old helper finishes its queued work and closes on its own
            // thread.
            helper.shutdown();
        }

        helper = new DatabaseHelper(context, currentUserId);
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * With one thread, submitted tasks run one at a time in submission order, at the lowest
         * thread priority.
         */
        private final ExecutorService executorService = Executors.newSingleThreadExecutor(
                new NamedThreadFactory("db-thread") {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = super.newThread(r);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    }
                });

        private Context context;

        public DatabaseHelper(Context context, String currentUserId) {
            // One database per user, for example "mimi.older.db_42" for user id 42.
            super(context, DB_NAME + "_" + currentUserId, null, DB_CURRENT_VERSION);

            this.context = context;
        }

        public void runOnDbThread(Runnable runnable) {
            // The returned Future is not kept, so an exception thrown by the task is held there
            // and not reported. After shutdown(), submissions are rejected.
            executorService.submit(runnable);
        }

        public void shutdown() {
            new Thread() {
                @Override
                public void run() {
                    try {
                        executorService.shutdown();
                        // Waits up to 60 seconds for queued tasks and then interrupts the rest.
                        // close() in finally runs in every case, so the database closes only after
                        // the tasks end or the wait runs out.
                        if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                            executorService.shutdownNow();
                        }
                    } catch (InterruptedException e) {
                        executorService.shutdownNow();
                        Thread.currentThread().interrupt();
                    } finally {
                        DatabaseHelper.this.close();
                    }
                }
            }.start();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(context.getAssets().open("schema/tables.sql")));
                String buffer = "";
                String line;
                while ((line = in.readLine()) != null) {
                    buffer += line;
                    // Lines are joined without a separator and executed once a line ends with ';'.
                    // For example, 'CREATE TABLE t (id int' followed by ');' runs as 'CREATE TABLE
                    // t (id int)'. Every ';' in the statement is removed, not just the last.
                    if (line.trim().endsWith(";")) {
                        db.execSQL(buffer.replace(";", ""));
                        buffer = "";
                    }
                }

            } catch (IOException e) {
                // A read error is logged, not thrown, so statements that ran before it stay
                // applied.
                logger.warn("Exception when creates tables: " + e);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Step v moves the schema from v to v + 1. Going from version 1 to 4 runs steps 1, 2
            // and 3, and the script runs three times.
            for (int v = oldVersion; v < newVersion; v++) {
                if (v == 1) {
                    execUpdateSQL(db, "ALTER TABLE guidance ADD display_position int", "guidance");
                    onCreate(db);
                } else if (v == 2) {
                    execUpdateSQL(db, "DROP TABLE promotion");
                    execUpdateSQL(db, "DROP TABLE chat_session");
                    onCreate(db);
                } else if (v == 3) {
                    execUpdateSQL(db, "DROP TABLE chat_message");
                    execUpdateSQL(db, "ALTER TABLE secret ADD sort tinyint", "secret");
                    execUpdateSQL(db, "ALTER TABLE secret ADD has_prev bit", "secret");
                    execUpdateSQL(db, "ALTER TABLE secret ADD has_next bit", "secret");
                    execUpdateSQL(db, "ALTER TABLE secret ADD is_author bit", "secret");
                    onCreate(db);
                }
            }
        }

        private void execUpdateSQL(SQLiteDatabase db, String sql) {
            execUpdateSQL(db, sql, null);
        }

        private void execUpdateSQL(SQLiteDatabase db, String sql, String dropTableName) {
            boolean isSuc = false;
            try {
                db.execSQL(sql);
                isSuc = true;
            } catch (Exception e) {
                logger.error("SQL exec error when exec " + sql, e);
            }

            // A failed ALTER drops its whole table before onCreate reruns the script. Errors here
            // are only logged, so the upgrade goes on.
            if (!isSuc && StringUtils.isNotEmpty(dropTableName)) {
                try {
                    db.execSQL("DROP TABLE " + dropTableName);
                } catch (Exception e) {
                    logger.error("SQL exec error when DROP TABLE " + dropTableName, e);
                }
            }
        }
    }

}
