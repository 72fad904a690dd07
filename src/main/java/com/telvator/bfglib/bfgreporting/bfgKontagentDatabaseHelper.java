/*
 * Opens the SQLite file that holds queued event URLs, in a single table with a row ID, URL, uuid
 * and date text. One helper instance serves the process. onCreate builds the table on first open,
 * and onUpgrade has no steps.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class bfgKontagentDatabaseHelper extends SQLiteOpenHelper {

    private static bfgKontagentDatabaseHelper sInstance = null;

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "kontagentQueue.db";

    /**
     * Because uuid is unique with ON CONFLICT REPLACE, inserting a row with an existing uuid
     * replaces the old row instead of failing.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + bfgKontagentEntry.TABLE_NAME + " (" +
                    bfgKontagentEntry._ID + " INTEGER PRIMARY KEY," +
                    bfgKontagentEntry.COLUMN_NAME_URL + " TEXT," +
                    bfgKontagentEntry.COLUMN_NAME_UUID + " TEXT," +
                    bfgKontagentEntry.COLUMN_NAME_DATE + " TEXT," +
                    " UNIQUE (" + bfgKontagentEntry.COLUMN_NAME_UUID + ") ON CONFLICT REPLACE);";

    private bfgKontagentDatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Keeps the application context, so the cached helper does not hold an Activity. The method is
     * synchronized so only one helper is created.
     */
    public static synchronized bfgKontagentDatabaseHelper getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new bfgKontagentDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * A version bump leaves the existing table and rows untouched.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no upgrade steps
    }

    /* Inner class that defines the table contents */
    public static class bfgKontagentEntry implements BaseColumns {
        public static final String TABLE_NAME = "bfgKontagent";
        public static final String COLUMN_NAME_UUID = "uuid";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_DATE = "date";
    }
}
