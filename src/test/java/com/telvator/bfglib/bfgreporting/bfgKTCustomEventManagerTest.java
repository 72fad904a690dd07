/*
 * Checks that custom events logged with kontagent settings are queued as request URLs in a local
 * SQLite table and sent one per run of the intent service. setUp clears the cached database helper
 * by reflection and then launches with an api key and a date window around the present. Each test
 * waits for the queued rows, runs the service by hand, and reads what the test server received.
 * urls and db read the queue table through bfgKontagentDatabaseHelper.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvator.bfglib.bfgSettings;
import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgKTCustomEventManagerTest {
    private KanjiStart start;

    @Before
    public void setUp() throws Exception {
        // The queue's database helper is kept once a process; each test stands for a new process.
        Field helper = bfgKTCustomEventManager.class.getDeclaredField("sDbHelper");
        helper.setAccessible(true);
        // The field is static, so the object argument is null; setting its value to null drops any
        // helper an earlier test left behind.
        helper.set(null, null);
        Hashtable<String, Object> kt = new Hashtable<String, Object>();
        kt.put("api_key1", "key1");
        kt.put("start_datetime", "2000-01-01");
        kt.put("end_datetime", "2100-01-01");
        // The start and end values enclose the present, so the window that the settings name
        // includes the time the test runs.
        start = KanjiStart.launch(() -> bfgSettings.set("kontagent", kt));
    }

    @After
    public void tearDown() throws Exception {
        start.close();
    }

    @Test
    public void customEventsAreQueuedAndSentOneByOne() throws Exception {
        bfgGameReporting.sharedInstance().logCustomEvent("levelUp", 1, 2, "progress", null, null, new Hashtable<String, Object>());
        bfgGameReporting.sharedInstance().logCustomEvent("bossBeaten", 3, 4, "progress", null, null, new Hashtable<String, Object>());
        // Both events must be queued before any is sent, and each row already holds a full request
        // URL made from the server address and key1.
        assertTrue(start.await(() -> urls().size() == 2));
        for (String url : urls()) {
            assertTrue(url, url.startsWith(start.server.url() + "/api/v1/key1/evt/?s="));
        }

        // Each manual run of the service sends one queued URL and removes it: after run i the
        // server has i requests and 2 - i rows remain, that is 1 and 1, then 2 and 0.
        for (int i = 1; i <= 2; i++) {
            Robolectric.buildIntentService(bfgKTCustomEventManager.class, new Intent()).create().handleIntent();
            assertEquals(i, start.server.requests("/api/v1/key1/evt/").size());
            assertEquals(2 - i, urls().size());
        }
        String sent = "";
        for (StandInServer.Request r : start.server.requests("/api/v1/key1/evt/")) {
            sent += r.query + " ";
        }
        // Order of sending is not checked, only that both query strings went out with name, value,
        // level and subtype in that order.
        assertTrue(sent, sent.contains("n=levelUp&v=1&l=2&st1=progress") && sent.contains("n=bossBeaten&v=3&l=4&st1=progress"));
    }

    @Test
    public void anEventWithoutValueOrLevelIsSentWithEmptyParameters() throws Exception {
        // Null value and level are sent as empty v and l parameters instead of being dropped.
        assertTrue(bfgKontagent.logCustomEvent("tutorialSkipped", null, null, "progress", null, null, new Hashtable<String, Object>()));
        assertTrue(start.await(() -> urls().size() == 1));
        Robolectric.buildIntentService(bfgKTCustomEventManager.class, new Intent()).create().handleIntent();
        List<StandInServer.Request> sent = start.server.requests("/api/v1/key1/evt/");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).query, sent.get(0).query.contains("n=tutorialSkipped&v=&l=&st1=progress"));
    }

    private static SQLiteDatabase db() {
        return bfgKontagentDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static List<String> urls() {
        List<String> urls = new ArrayList<String>();
        // Every row of the queue table is one pending request, read from its url column.
        Cursor cursor = db().rawQuery("select url from bfgKontagent", null);
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(0));
        }
        cursor.close();
        return urls;
    }
}
