/*
 * Sends game events through the engine-facing wrapper and checks that they reach three places: a
 * recording placement provider, the telemetry server's custom endpoint, and the reporting bridge's
 * initialized flag. setUp launches a fresh start before the test and tearDown closes it, so the
 * provider registration and the events sent belong to that one run. The recorder is registered
 * before anything is logged. Delivery is asynchronous, so the test waits on the recorder's list
 * and on the server rather than reading them at once.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.kanji.BfgLibWrapper;
import com.telvator.kanji.KanjiStart;
import com.telvator.kanji.MgReporting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bfgGameReportingTest {
    private KanjiStart start;

    /**
     * Stands where a placement module would: keeps the placements logged.
     */
    static class PlacementRecorder implements bfgPlacementsInternal.PlacementProvider {
        /**
         * Wrapped as a synchronized list because the await predicate reads its size while
         * placements may still be added from another thread.
         */
        final List<String> placements = Collections.synchronizedList(new ArrayList<String>());

        public void logPlacement(String placement) {
            placements.add(placement);
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean isPresenting() {
            return false;
        }

        public void onResume(Activity activity) {
        }

        public void onPause() {
        }
    }

    @Before
    public void setUp() throws Exception {
        start = KanjiStart.launch();
    }

    @After
    public void tearDown() throws Exception {
        start.close();
    }

    @Test
    public void gameEventsFromTheEngineReachPlacementsTelemetryAndAnalytics() throws Exception {
        PlacementRecorder recorder = new PlacementRecorder();
        bfgPlacementsInternal.registerProvider(recorder);

        BfgLibWrapper.logLevelStart("level-1");
        BfgLibWrapper.logPurchasePayWallShown("paywall-1");
        BfgLibWrapper.logCustomPlacement("bonus_room");
        // Waits for at least three entries rather than exactly three, so other placements logged
        // during launch do not break the wait; containsAll then checks for the three expected
        // names.
        assertTrue(start.await(() -> recorder.placements.size() >= 3));
        assertTrue(recorder.placements.containsAll(Arrays.asList("level_started", "end_paywall_opened", "bonus_room")));
        // Showing the paywall leaves the purchase location set to paywall.
        assertEquals("paywall", bfgGameReporting.sharedInstance().getPurchaseLocation());

        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("coins", 40);
        // Name levelUp, value 1, level 2 and subtype progress; the checks below expect level 2 and
        // the coins entry from data inside eventData.
        assertTrue(bfgGameReporting.sharedInstance().logCustomEvent("levelUp", 1, 2, "progress", null, null, data));
        JSONObject event = MtsEvents.await(start, "/telemetry/custom/v1/", "custom", "progress");
        assertNotNull(event);
        JSONObject eventData = event.getJSONObject("data").getJSONObject("eventData");
        assertEquals("levelUp", eventData.getString("name"));
        assertEquals(40, eventData.getInt("coins"));
        assertEquals(2, eventData.getInt("level"));

        assertTrue(MgReporting.isInitialized());
    }
}
