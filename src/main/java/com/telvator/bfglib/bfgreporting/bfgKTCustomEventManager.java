/*
 * Keeps a queue of report URLs in the SQLite table bfgKontagent (columns url, date, uuid) and
 * sends them one at a time as HTTP GET requests from an IntentService.
 * writeKontagentEventToDatabase adds rows, capping the table at MAX_NUMBER_OF_EVENTS. Each
 * onHandleIntent run sends at most one row through sendKontagentRequest. A row is deleted on a 200
 * or 400 reply, and the deletion starts the service again, so the queue drains row by row until it
 * is empty or a send fails. App resume and connectivity notifications also restart the service,
 * which retries rows still waiting.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class bfgKTCustomEventManager extends IntentService {
    public static final String TAG = "bfgKTCustomEventManager";
    /**
     * Set in onCreate and onHandleIntent, and lazily in writeKontagentEventToDatabase; the static
     * row helpers all read it.
     */
    private static bfgKontagentDatabaseHelper sDbHelper;
    public static final Object LOCK = new Object();
    /**
     * When the table holds 1000 rows, a new write first deletes one row and then inserts, so the
     * count stays at 1000.
     */
    private static final long MAX_NUMBER_OF_EVENTS = 1000;
    /**
     * Set when a send starts and cleared when it ends, so sends in this process do not overlap.
     */
    private static volatile boolean sQueueRunning = false;

    public bfgKTCustomEventManager() {
        // IntentService uses this name for its worker thread, and onHandleIntent runs on that
        // thread.
        super(TAG);
    }

    // This method deletes the local db row with the given uuid.
    private static void deleteRow(String uuid) {
        try {
            SQLiteDatabase database = sDbHelper.getWritableDatabase();
            // The uuid matches exactly one row, because insertRow gives each row a random UUID.
            database.delete("bfgKontagent", "uuid = ?", new String[]{uuid});

            // restart the service so it sends the next queued event
            Intent i = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
            // Starting the service queues another onHandleIntent run, which sends the next row;
            // this is how the queue keeps draining after a success.
            bfgManager.getBaseContext().startService(i);

        } catch (Exception e) {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        }
    }

    // This function deletes the first row of the date-ordered table, then inserts the url.
    private static void deleteRowAndInsertNewRow(String url) {
        Cursor cursor = null;

        try {
            SQLiteDatabase database = sDbHelper.getWritableDatabase();
            // With DESC the first row has the largest date, so the row deleted is the one inserted
            // most recently; the CAST makes the ordering numeric on the stored milliseconds.
            String sql = "SELECT * FROM bfgKontagent ORDER BY CAST(date AS INTEGER) DESC;";

            cursor = database.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                database.delete("bfgKontagent", "uuid = ?", new String[]{uuid});
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "deleteRowAndInsertNewRow() called with: url = [" + url + "] hit exception : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The insert runs after the finally block whether or not the delete worked.
        insertRow(url);
    }

    // This functions gets a local url from sqlitedb.
    private static HashMap<String, String> getEventFromDatabase() {
        Cursor cursor = null;
        HashMap<String, String> map = new HashMap<>();

        try {
            SQLiteDatabase database = sDbHelper.getReadableDatabase();
            // Same ordering as in deleteRowAndInsertNewRow, so the most recently inserted row is
            // sent first.
            String sql = "SELECT * FROM bfgKontagent ORDER BY CAST(date AS INTEGER) DESC;";

            cursor = database.rawQuery(sql, null);
            // An empty table leaves the map empty, and the caller then reads null for both url and
            // uuid.
            if (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                if (!TextUtils.isEmpty(url)) {
                    map.put("url", url);
                }
                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                if (!TextUtils.isEmpty(uuid)) {
                    map.put("uuid", uuid);
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    // This function inserts a url into the local sqlitedb.
    private static long insertRow(String url) {
        long result = -1;
        try {
            SQLiteDatabase database = sDbHelper.getWritableDatabase();

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            Date date = new Date();
            values.put("url", url);
            // Stored as epoch milliseconds, which is the value the CAST in the queries orders by.
            values.put("date", date.getTime());
            String uuid = UUID.randomUUID().toString();
            values.put("uuid", uuid);

            // Insert the new row, returning the primary key value of the new row
            result = database.insert("bfgKontagent", null, values);
        } catch (Exception e) {
            bfgLog.e(TAG, "insertRow() called with: url = [" + url + "], hit exception: " + e);
        }

        return result;
    }

    // This notification is posted when the app resumes
    public static void notification_application_resumed(NSNotification notification) {
        Intent intent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
        bfgManager.getBaseContext().startService(intent);
    }

    // This notification is posted when network connectivity changes
    public static void notification_network_changed(NSNotification notification) {
        // A zero result means no connection, so the service is started only when some network is
        // reachable.
        if (bfgReachability.reachabilityForInternetConnection() != 0) {
            Intent intent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
            bfgManager.getBaseContext().startService(intent);
        }
    }

    // This functions send report to kontagent.
    public static void sendKontagentRequest() {
        // The flag is set before the row is read and outside LOCK; onHandleIntent checks it to
        // avoid starting a second send.
        sQueueRunning = true;

        HashMap<String, String> map = getEventFromDatabase();
        String url = map.get("url");
        String uuid = map.get("uuid");

        synchronized (LOCK) {
            // A send needs a non-empty, valid URL, a uuid and a connection; a valid URL while
            // offline skips both branches and keeps the row.
            if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url) && !TextUtils.isEmpty(uuid) &&
                    bfgReachability.reachabilityForInternetConnection() != 0) {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpGet httpRequest = new HttpGet(url);
                    HttpResponse httpResponse = httpClient.execute(httpRequest);
                    // Only 200 and 400 remove the row; any other code, or an exception, keeps it
                    // for retry on the next resume or network change.
                    if (httpResponse.getStatusLine().getStatusCode() == 200 || httpResponse.getStatusLine().getStatusCode() == 400) {
                        deleteRow(uuid);
                    }
                } catch (Exception e) {
                    bfgLog.e(TAG, "Exception creating or executing http request: " + e);
                } finally {
                    // Each call builds its own DefaultHttpClient, so its connection manager is
                    // shut down here after every request.
                    httpClient.getConnectionManager().shutdown();
                }
            } else if (!TextUtils.isEmpty(uuid) && !URLUtil.isValidUrl(url)) {
                // A row that can never be sent is dropped, so it does not block the rows after it.
                deleteRow(uuid);
            }
            // Cleared inside LOCK once the send or the drop is done.
            sQueueRunning = false;
        }
    }

    // This function inserts the given url into the local db, dropping a row first when the
    // table is full.
    public static void writeKontagentEventToDatabase(String url) {
        // Covers writes that arrive before onCreate has set the helper.
        if (sDbHelper == null) {
            bfgLog.e(TAG, "dbHelper is null, attempting to initialize with bfgManager context");
            sDbHelper = bfgKontagentDatabaseHelper.getInstance(bfgManager.getBaseContext().getApplicationContext());
        }
        try {
            long numberOfEvents = DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent");
            // For example, with 1000 rows stored, 1000 >= 1000 takes this branch.
            if (numberOfEvents >= MAX_NUMBER_OF_EVENTS) {
                deleteRowAndInsertNewRow(url);
            } else {
                long result = insertRow(url);
                if (result == -1) {
                    bfgLog.e(TAG, "There was an error writing to the database.");
                    final Hashtable<String, Object> eventData = new Hashtable<>();
                    eventData.put("error", "could not write to database");
                    // A failed insert is reported through bfgReporting as a ktCustomEventError
                    // with an error entry.
                    bfgReporting.sharedInstance().logGenericError("ktCustomEventError", eventData);
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "writeKontagentEventToDatabase() hit exception with: url = [" + url + "] and exception: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context is used so the helper does not hold on to the service itself.
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());
        if(NSNotificationCenter.defaultCenter() != null){
            // Resume and reachability notifications both restart the service, which retries any
            // queued rows.
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper that the static methods share.
        sDbHelper.close();

        if(NSNotificationCenter.defaultCenter() != null){
            NSNotificationCenter.defaultCenter().removeObserver(this);
        }
    }

    // Sends the next queued event when online, events are waiting and no send is running.
    @Override
    protected void onHandleIntent(Intent intent) {
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());
        try {
            // queryNumEntries counts the rows, so an empty table or no connection ends the run
            // without sending anything.
            if (bfgReachability.reachabilityForInternetConnection() != 0 &&
                    DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent") > 0) {
                if (!sQueueRunning) {
                    sendKontagentRequest();
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "onHandleIntent() hit exception: " + e);
        }
    }
}
