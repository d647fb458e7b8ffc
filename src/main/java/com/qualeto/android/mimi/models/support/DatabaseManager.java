/*
 * Opens one app database per name through a lazily built SQLiteOpenHelper, whose file is
 * "mimi.db_" plus the name at schema version 23. On first creation the helper runs the statements
 * in the schema/tables.sql asset. On upgrade it either rebuilds every table or recreates only the
 * secret and feed tables, using SchemaHelper. The helper also owns a single low-priority executor,
 * and closeAsync drains that executor on a separate thread before closing the database.
 */
package com.qualeto.android.mimi.models.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualeto.android.mimi.util.NamedThreadFactory;
import com.qualeto.android.mimi.util.SchemaHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseManager {
    private static final Logger LOG = LoggerFactory.getLogger(DatabaseManager.class);
    
    private Context context;
    private String   dbName;
    
    private DatabaseHelper databaseHelper;
    
    public DatabaseManager(Context context, String name) {
        this.context = context;
        this.dbName = name;
    }
    
    /**
     * Built on the first call and reused afterwards, so every caller of one manager shares the
     * same helper.
     */
    public DatabaseHelper getHelper() {
        if (null == databaseHelper) {
            databaseHelper = new DatabaseHelper(context, dbName);
        }
        return databaseHelper;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        private Context context;
        
        /**
         * A single thread means submitted tasks run in submission order, one at a time.
         */
        private final ExecutorService executor = Executors
                .newSingleThreadExecutor(new NamedThreadFactory("db-thread") {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread newThread = super.newThread(r);
                        // db thread has lowest priority
                        newThread.setPriority(Thread.MIN_PRIORITY);
                        return newThread;
                    }
                });
        
        public DatabaseHelper(Context context, String name) {
            super(context, "mimi.db_" + name, null, 23);
            this.context = context;
        }
        
        /**
         * Waits up to 60 seconds for queued tasks and forces shutdown if they don't finish or the
         * wait is interrupted. It closes the helper in every case, and the calling thread is not
         * blocked.
         */
        public void closeAsync() {
            final DatabaseHelper helper = this;
            new Thread() {
                public void run() {
                    try {
                        executor.shutdown();
                        if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                            executor.shutdownNow();
                        }
                    } catch (InterruptedException e) {
                        executor.shutdownNow();
                        // preserve interrupt status
                        Thread.currentThread().interrupt();
                    } finally {
                        helper.close();
                    }
                    
                }
                
            }.start();
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            BufferedReader in = null;
            
            try {
                String line = "";
                String inst = "";
                in = new BufferedReader(new InputStreamReader(context.getAssets().open("schema/tables.sql")));
                // Lines are joined with no separator until one ends with a semicolon, so a
                // statement split across lines needs whitespace at each break. Every semicolon in
                // the collected text is removed before execSQL.
                while((line = in.readLine()) != null) {
                    inst += line;
                    if (line.trim().endsWith(";")) {
                        db.execSQL(inst.replace(";", ""));
                        inst = "";
                    }
                }
            } catch (IOException e) {
                // A read failure is only logged, and any tables created before it are kept.
                LOG.warn("Exception when creates tables: " + e);
            } finally {
                org.apache.commons.io.IOUtils.closeQuietly(in);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String schema = SchemaHelper.readSchema(context);
            
            // Example: upgrading from 21 to 23 first sees version 21, drops every schema table,
            // recreates them all and stops. Upgrading from 22 to 23 only drops and recreates
            // secret and feed, so their rows are lost.
            for (int version = oldVersion; version < newVersion; version++) {
                if (version < 22) {
                    SchemaHelper.dropTablesFromSchema(db, schema);
                    onCreate(db);
                    break;
                }
                switch (version) {
                case 22:
                    SchemaHelper.dropTable(db, "secret");
                    SchemaHelper.createTable(db, schema, "secret");

                    SchemaHelper.dropTable(db, "feed");
                    SchemaHelper.createTable(db, schema, "feed");

                    break;
                default:
                    break;
                }
            }
        }
        
    }

}
