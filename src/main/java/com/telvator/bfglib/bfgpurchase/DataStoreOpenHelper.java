/*
 * SQLite helper for a local purchase table whose schema depends on the store name: "Amazon"
 * selects amazon_purchases and "Google" selects google_purchases. The chosen create and drop
 * statements are kept in instance fields for onCreate and onUpgrade, so any upgrade or downgrade
 * drops the table and rebuilds it empty.
 */
package com.telvator.bfglib.bfgpurchase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataStoreOpenHelper extends SQLiteOpenHelper {
    private static final String TEXT_TYPE = " TEXT";
    private static final String BLOB_TYPE = " BLOB";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String UNIQUE_KEY = " UNIQUE";
    private static final String COMMA_SEP = ",";

    /**
     * Google rows keep the purchase JSON, signature and receipt as BLOB columns, and all price,
     * currency and time values as TEXT.
     */
    private static final String SQL_CREATE_ENTRIES_GOOGLE =
            "CREATE TABLE google_purchases (" +
                    "_id INTEGER PRIMARY KEY," +
                    "originalJSON" + BLOB_TYPE + COMMA_SEP +
                    "signature" + BLOB_TYPE + COMMA_SEP +
                    "itemType" + TEXT_TYPE + COMMA_SEP +
                    "receipt" + BLOB_TYPE + COMMA_SEP +
                    "price" + TEXT_TYPE + COMMA_SEP +
                    "priceMicros" + TEXT_TYPE + COMMA_SEP +
                    "currencyCode" + TEXT_TYPE + COMMA_SEP +
                    "txTime" + TEXT_TYPE + COMMA_SEP +
                    "playSessionId" + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES_GOOGLE =
            "DROP TABLE IF EXISTS google_purchases";
    private String mDbCreate;
    private String mDbDelete;

    /**
     * Amazon rows add the user id and a testTransaction INTEGER column alongside the item string
     * and receipt id.
     */
    private static final String SQL_CREATE_ENTRIES_AMAZON =
            "CREATE TABLE amazon_purchases (" +
                    "_id INTEGER PRIMARY KEY," +
                    "itemType" + TEXT_TYPE + COMMA_SEP +
                    "itemString" + BLOB_TYPE + COMMA_SEP +
                    "sku" + TEXT_TYPE + COMMA_SEP +
                    "receiptId" + BLOB_TYPE + COMMA_SEP +
                    "price" + TEXT_TYPE + COMMA_SEP +
                    "txTime" + TEXT_TYPE + COMMA_SEP +
                    "userId" + TEXT_TYPE + COMMA_SEP +
                    "testTransaction" + INTEGER_TYPE + COMMA_SEP +
                    "currency" + TEXT_TYPE + COMMA_SEP +
                    "receipt" + TEXT_TYPE + COMMA_SEP +
                    "playSessionId" + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES_AMAZON =
            "DROP TABLE IF EXISTS amazon_purchases";

    public DataStoreOpenHelper(Context context, String store, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);

        // The match ignores case, so "amazon" also works; any other store name leaves both
        // statements null, so callers must pass one of the two.
        if (store.equalsIgnoreCase("Amazon")) {
            mDbCreate = SQL_CREATE_ENTRIES_AMAZON;
            mDbDelete = SQL_DELETE_ENTRIES_AMAZON;
        }
        else if (store.equalsIgnoreCase("Google")) {
            mDbCreate = SQL_CREATE_ENTRIES_GOOGLE;
            mDbDelete = SQL_DELETE_ENTRIES_GOOGLE;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(mDbCreate);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before recreating means every stored purchase row is lost on any version
        // change.
        db.execSQL(mDbDelete);
        onCreate(db);
    }

    /**
     * This is passed to the superclass, so changing it from 5 triggers onUpgrade or onDowngrade on
     * existing databases and wipes the table.
     */
    public static final int DATABASE_VERSION = 5;
}
