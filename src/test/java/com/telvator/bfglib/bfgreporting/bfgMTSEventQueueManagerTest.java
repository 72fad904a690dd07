/*
 * Checks that telemetry events which fail to send are kept in the eventQueue setting, outlast the
 * closing of the start, and are delivered by the next launch once the server answers 200 with an
 * ok result. An AnswerServer with a settable status and body serves as the telemetry host through
 * the bfg_telemetry_service setting. It is stopped in finally, so a failed assertion does not
 * leave it running. body strips whatever precedes the first brace of a received entry and parses
 * the JSON event.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgSettings;
import com.telvator.kanji.KanjiStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgMTSEventQueueManagerTest {

    @Test
    public void eventsNotYetSentSurviveARestartAndAreSentWhenTheServerIsBack() throws Exception {
        // A 503 answer makes every send fail, so both events stay queued.
        AnswerServer mts = new AnswerServer(503, "{\"error\":\"unavailable\"}");
        try {
            // The telemetry server is down: the events stay queued in the settings.
            KanjiStart start = KanjiStart.launch(() -> bfgSettings.set("bfg_telemetry_service", mts.url()));
            bfgReporting.sharedInstance().logPurchaseError(5, 7, 4, "sku.bought", "sku.asked");
            bfgInterstitialTrackingParams tracking = new bfgInterstitialTrackingParams("scenario-7");
            tracking.shown = 1;
            bfgReporting.sharedInstance().logTracking(tracking);
            // The first wait shows that both events reached the server and were refused; the
            // second shows that both are still in the saved queue.
            assertTrue(start.await(() -> !mts.received("sku.asked").isEmpty() && !mts.received("scenario-7").isEmpty()));
            assertTrue(start.await(() -> bfgSettings.getString("eventQueue", "").contains("scenario-7")
                    && bfgSettings.getString("eventQueue", "").contains("sku.asked")));
            start.close();

            // The next start reads the queue back from the saved settings; the server is back.
            mts.status = 200;
            mts.body = "{\"result\":\"ok\"}";
            // Clearing the record makes the waits below see only what the second launch sent.
            mts.received.clear();
            KanjiStart next = KanjiStart.launch(() -> bfgSettings.set("bfg_telemetry_service", mts.url()));
            assertTrue(next.await(() -> !mts.received("sku.asked").isEmpty() && !mts.received("scenario-7").isEmpty()));
            JSONObject error = body(mts.received("sku.asked").get(0));
            assertEquals("error", error.getString("eventType"));
            assertEquals(5, error.getJSONObject("data").getInt("errorCode"));
            assertEquals(4, error.getJSONObject("data").getInt("errorStage"));
            JSONObject mkt = body(mts.received("scenario-7").get(0));
            assertEquals("mktTracking", mkt.getString("eventType"));
            assertEquals("BFinterstitials", mkt.getJSONObject("data").getString("channelSource"));
            assertEquals(1, mkt.getJSONObject("data").getInt("shown"));
            // The posted data carries no type field.
            assertFalse(mkt.getJSONObject("data").has("type"));
            // Sent, so no longer queued
            assertTrue(next.await(() -> !bfgSettings.getString("eventQueue", "").contains("scenario-7")));
            next.close();
        } finally {
            mts.stop();
        }
    }

    private static JSONObject body(String received) throws Exception {
        // Begins at the first brace, dropping any text before the JSON body; an entry with no
        // brace gives indexOf -1 and substring throws.
        return new JSONObject(received.substring(received.indexOf('{')));
    }
}
