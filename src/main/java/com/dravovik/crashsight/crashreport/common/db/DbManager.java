/*
 * Wraps one SQLiteOpenHelper over a single table keyed by (type, key) with a BLOB value. init
 * builds the process-wide instance and must run before getInstance is used. savePref upserts on
 * the caller's thread or on a new thread and reports to an optional DbListener. getPref reads the
 * blob back through the same helper, which opens the database lazily on first use.
 */
package com.dravovik.crashsight.crashreport.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravovik.crashsight.crashreport.common.utils.ELog;

/**
 * The library's SQLite database. Preferences are rows of (type, key, value), one per type and key.
 */
public class DbManager {

    private static final String DB_NAME = "crashsight_db";
    private static final String TABLE = "t_pf";

    private static volatile DbManager sInstance;

    private final SQLiteOpenHelper helper;

    private DbManager(Context context) {
        // The application context keeps the helper from holding an Activity that was passed in.
        // Version 1 with an empty onUpgrade means the schema is only ever created, never migrated.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The composite primary key is what makes CONFLICT_REPLACE in savePref overwrite
                // an existing (type, key) row instead of adding a second one.
                db.execSQL("CREATE TABLE " + TABLE
                        + " (type INTEGER NOT NULL, key TEXT NOT NULL, value BLOB, PRIMARY KEY (type, key))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Creates the instance, closing and replacing any earlier one.
     */
    public static synchronized DbManager init(Context context) {
        if (sInstance != null) {
            // Closes the old helper's database connection before the replacement is built.
            sInstance.helper.close();
        }
        sInstance = new DbManager(context);
        return sInstance;
    }

    /**
     * Null until init is called.
     */
    public static DbManager getInstance() {
        return sInstance;
    }

    /**
     * Stores value under type and key, replacing an older value. With now true it runs on the calling
     * thread, otherwise on a new background thread. listener may be null.
     */
    public void savePref(final int type, final String key, final byte[] value, final DbListener listener,
                         boolean now) {
        Runnable save = new Runnable() {
            @Override
            public void run() {
                // Stays false when insert throws, so the listener hears false both for a -1 return
                // and for an exception.
                boolean success = false;
                try {
                    ContentValues values = new ContentValues();
                    values.put("type", type);
                    values.put("key", key);
                    values.put("value", value);
                    // insertWithOnConflict returns the row id on success and -1 on failure.
                    success = helper.getWritableDatabase()
                            .insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught, which includes SQLiteException. The failure
                    // is logged and the listener is still called afterwards.
                    ELog.error("savePref failed: " + key + " " + e);
                }
                if (listener != null) {
                    listener.onSaved(success);
                }
            }
        };
        if (now) {
            save.run();
        } else {
            // Each asynchronous save gets its own unpooled thread, so two background saves of one
            // key have no guaranteed order.
            new Thread(save, "CrashSightDb").start();
        }
    }

    /**
     * The value stored under type and key, or null if there is none.
     */
    public byte[] getPref(int type, String key) {
        // type is bound as its decimal string. The column's INTEGER affinity makes SQLite compare
        // it as a number.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"value"}, "type = ? AND key = ?",
                new String[]{String.valueOf(type), key}, null, null, null);
        try {
            // At most one row can match the primary key. A missing row gives null, and so does a
            // row whose value is SQL NULL.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            // Closing in finally releases the cursor even if getBlob throws.
            cursor.close();
        }
    }
}
