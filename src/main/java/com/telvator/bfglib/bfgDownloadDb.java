/*
 * Stores one download record per URL in the SQLite table downloads, holding the local filename,
 * the requesting component, a status code, the downloaded byte count and a stop-request flag.
 * open() must run before anything else: until it succeeds mDb is null, so every getter returns its
 * default ("", 0 or -1) and every insert, delete or update does nothing. Each database access runs
 * inside synchronized(this), so threads sharing one instance take turns. Every getter reads one
 * column for one URL, and the setters change one column of an existing row.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;

/* 
 * database driver
 */
public class bfgDownloadDb {
    private Context mContext = null;
    private DatabaseHelper mDbHelper = null;
    /**
     * Null until open() obtains a writable database; each method checks it before touching the
     * table.
     */
    private SQLiteDatabase mDb = null;

    protected bfgDownloadDb(Context context) {
        mContext = context;
        mDbHelper = new DatabaseHelper(context);
    }

    // what we use to do database work
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Uses database file downloads_db at schema version 1; onUpgrade below is empty, so
            // raising this number leaves an existing table as it is.
            super(context, "downloads_db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // url is the primary key, so a URL has at most one row and a second insert for the
                // same URL is rejected; the status values line up with the DOWNLOAD_STATUS_*
                // constants in bfgDownload.
                db.execSQL("create table downloads (url text not null primary key, filename text not null, component text not null, status integer, downloaded_size integer, stop_request integer)");
                bfgLog.debug("bfgDownloadDb", "table created");
            } catch (Exception e) {
                // A failure here is only logged, so the database can open without the downloads
                // table.
                bfgLog.v("bfgDownloadDb", "exception creating database: " + e.toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db,
                int oldVersion,
                int newVersion) {
        }
    }

    protected void close() {
        mDbHelper.close();
    }

    protected String getDownloadComponent(String url) {
        String ret = "";
        if (mDb != null) {
            Cursor c = null;
            synchronized (this) {
                try {
                    // Binds url through the ? placeholder rather than pasting it into SQL; because
                    // url is the primary key the cursor has zero or one row, so moveToFirst alone
                    // decides the result.
                    c = mDb.query(true, "downloads", new String[] {"component"}, "url=?", new String[] {url}, null, null, null, null);
                } catch (Exception e) {
                    // A failed query leaves c null, so the method falls through and returns "".
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if (c != null) {
                    if (c.moveToFirst()) {
                        ret = c.getString(0);
                    }
                    // Closing the cursor inside the lock frees it before another thread can query.
                    c.close();
                }
            }
        }
        return ret;
    }

    protected String getDownloadFilename(String url) {
        String ret = "";
        if (mDb != null) {
            Cursor c = null;
            synchronized (this) {
                try {
                    c = mDb.query(true, "downloads", new String[] {"filename"}, "url=?", new String[] {url}, null, null, null, null);
                } catch (Exception e) {
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if (c != null) {
                    if (c.moveToFirst()) {
                        ret = c.getString(0);
                    }
                    c.close();
                }
            }
        }
        return ret;
    }

    /**
     * Returns 0 both for a missing row and for a row whose download has not written a size yet.
     */
    protected int getDownloadSize(String url) {
        int ret = 0;
        if (mDb != null) {
            Cursor c = null;
            synchronized (this) {
                try {
                    c = mDb.query(true, "downloads", new String[] {"downloaded_size"}, "url=?", new String[] {url}, null, null, null, null);
                } catch (Exception e) {
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if (c != null) {
                    if (c.moveToFirst()) {
                        ret = c.getInt(0);
                    }
                    c.close();
                }
            }
        }
        return ret;
    }

    protected int getDownloadStatus(String url) {
        // -1 for a missing row matches bfgDownload.DOWNLOAD_STATUS_UNLISTED, which
        // bfgDownload.getDownloadStatus passes straight through.
        int ret = -1;
        if (mDb != null) {
            Cursor c = null;
            synchronized (this) {
                try {
                    c = mDb.query(true, "downloads", new String[] {"status"}, "url=?", new String[] {url}, null, null, null, null);
                } catch (Exception e) {
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if (c != null) {
                    if (c.moveToFirst()) {
                        ret = c.getInt(0);
                    }
                    c.close();
                }
            }
        }
        return ret;
    }

    protected int getDownloadStopRequest(String url) {
        // -1 means no row; insertDownload starts every row at 0, and bfgDownload.stopDownload
        // writes 1 to ask for a stop.
        int ret = -1;
        if (mDb != null) {
            synchronized (this) {
                Cursor c = null;
                try {
                    c = mDb.query(true, "downloads", new String[] {"stop_request"}, "url=?", new String[] {url}, null, null, null, null);
                } catch (Exception e) {
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if (c != null) {
                    if (c.moveToFirst()) {
                        ret = c.getInt(0);
                    }
                    c.close();
                }
            }
        }
        return ret;
    }

    /**
     * Collects every stored URL, stepping the cursor until moveToNext returns false; the list is
     * empty when the database is closed, the query fails or the table has no rows.
     */
    protected ArrayList<String> getDownloads() {
        ArrayList<String> al = new ArrayList<String>();
        if (mDb != null) {
            synchronized (this) {
                Cursor c = null;
                try {
                    c = mDb.rawQuery("select url from downloads", null);
                } catch (Exception e) {
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if (c != null) {
                    boolean b = c.moveToFirst();
                    while (b == true) {
                        al.add(c.getString(0));
                        b = c.moveToNext();
                    }
                    c.close();
                }
            }
        }
        return al;
    }

    /**
     * A new row starts with status 0 (in progress), size 0 and no stop request; the numbers are
     * given as strings, and SQLite's integer column affinity stores them as integers.
     */
    protected void insertDownload(String url, String filename, String component) {
        ContentValues v = new ContentValues();
        v.put("url", url);
        v.put("filename", filename);
        v.put("component", component);
        v.put("status", "0");
        v.put("downloaded_size", "0");
        v.put("stop_request", "0");
        if (mDb != null) {
            synchronized (this) {
                // Unlike the update methods, this call sits outside a try block, so an exception
                // here reaches the caller.
                mDb.insert("downloads", null, v);
            }
        }
    }

    protected void open() {
        try {
            // The first call creates the database and runs onCreate; any failure is swallowed and
            // leaves mDb null, turning the other methods into no-ops.
            mDb = mDbHelper.getWritableDatabase();
        } catch (Exception ex) {
            mDb = null;
        }
    }

    protected void removeDownload(String url) {
        if (mDb != null) {
            synchronized (this) {
                mDb.delete("downloads", "url=?", new String[] {String.valueOf(url)});
            }
        }
    }

    /**
     * Updates only an existing row; if no row has this URL, nothing changes and no error is
     * logged.
     */
    protected void setDownloadSize(String url, int size) {
        ContentValues v = new ContentValues();
        v.put("downloaded_size", Integer.valueOf(size).toString());
        try {
            if (mDb != null) {
                synchronized (this) {
                    mDb.update("downloads", v, "url=?", new String[] {url});
                }
            }
        } catch (Exception e) {
            bfgLog.v("bfgDownloadDb", "exception updating database: " + e.toString());
        }
    }

    protected void setDownloadStatus(String url, int status) {
        ContentValues v = new ContentValues();
        v.put("status", Integer.valueOf(status).toString());
        try {
            if (mDb != null) {
                synchronized (this) {
                    mDb.update("downloads", v, "url=?", new String[] {url});
                }
            }
        } catch (Exception e) {
            bfgLog.v("bfgDownloadDb", "exception updating database: " + e.toString());
        }
    }

    /**
     * Stores the flag that getDownloadStopRequest reads back, for example 1 from
     * bfgDownload.stopDownload.
     */
    protected void setDownloadStopRequest(String url, int sr) {
        ContentValues v = new ContentValues();
        v.put("stop_request", Integer.valueOf(sr).toString());
        try {
            if (mDb != null) {
                synchronized (this) {
                    mDb.update("downloads", v, "url=?", new String[] {url});
                }
            }
        } catch (Exception e) {
            bfgLog.v("bfgDownloadDb", "exception updating database: " + e.toString());
        }
    }
}
