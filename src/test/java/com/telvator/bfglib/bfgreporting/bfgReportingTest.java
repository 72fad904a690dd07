/*
 * Runs the reporting pipeline against the test server. It covers delivery of custom, install and
 * session events, play-time counting at session end, sampling by reportingPercentage and
 * authFlowReportingSamplePercentage, and how the server's answer decides whether an event stays in
 * the eventQueue setting. setUp waits for both the session-start event and the start-up settings
 * notification, so those settings are in before each test changes them. Outcomes collects the ids
 * from the succeeded and failed notifications, and observe registers it. send posts a KPI custom
 * event straight to an AnswerServer and returns its clientEventId, which queued then looks for in
 * the saved queue.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.kanji.KanjiStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bfgReportingTest {
    private KanjiStart start;

    /**
     * Keeps the clientEventIds named in the reporting notifications.
     */
    public static class Outcomes {
        /**
         * Synchronized lists, because notifications may add ids while await reads them from the
         * test thread.
         */
        public final List<String> succeeded = Collections.synchronizedList(new ArrayList<String>());
        public final List<String> failed = Collections.synchronizedList(new ArrayList<String>());

        public void onSucceeded(NSNotification n) {
            // The notification object is cast to bfgReportableEvent, and its clientEventId is the
            // same id that send returned for that event.
            succeeded.add(((bfgReportableEvent) n.getObject()).getParams().clientEventId);
        }

        public void onFailed(NSNotification n) {
            failed.add(((bfgReportableEvent) n.getObject()).getParams().clientEventId);
        }
    }

    @Before
    public void setUp() throws Exception {
        // No settings callback is given, and the startup-settings notification is recorded in
        // start.notes for the wait below.
        start = KanjiStart.launch(null, "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED");
        // The start-up settings (reportingPercentage among them) and the session start are in.
        MtsEvents.await(start, "/reporting/sessionStart/v1/", "sessionStart", null);
        start.await(() -> start.notes.contains("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"));
    }

    @After
    public void tearDown() throws Exception {
        start.close();
    }

    @Test
    public void eventsReachTheTelemetryServer() throws Exception {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("level", 3);
        bfgReporting.sharedInstance().logCustomEvent("reportingJobEvent", data);

        JSONObject event = MtsEvents.await(start, "/telemetry/custom/v1/", "custom", "reportingJobEvent");
        assertNotNull(event);
        assertEquals(3, event.getJSONObject("data").getJSONObject("eventData").getInt("level"));
        // The device id is placed at the top level of the event as bfgudid.
        assertEquals(bfgSettings.getString("BFGUDID", null), event.getString("bfgudid"));
        // Sent without the queue's bookkeeping and without the device-services-only identities
        assertFalse(event.getJSONObject("data").has("type"));
        assertFalse(event.getJSONObject("data").getJSONObject("deviceInfo").has("BFGUDID"));
        // A first launch also reports the install and the session start.
        assertNotNull(MtsEvents.await(start, "/reporting/install/v1/", "install", null));
        assertNotNull(MtsEvents.await(start, "/reporting/sessionStart/v1/", "sessionStart", null));
    }

    @Test
    public void sessionEndCountsThePlayTimeOfTheSessionOnce() throws Exception {
        // 600 s played before; this session began 120 s ago and ends two seconds after its start
        // event was sent.
        bfgSettings.set("game_playtime", 600L);
        // Puts the session start 120 s back, so the session is about 122 s long at stop and the
        // expected playTime is about 600 + 122 = 722.
        bfgSettings.set("session_starttime", bfgTimeManager.adjustedNowMs() - 120000L);
        Thread.sleep(2100);
        start.controller.pause().stop();

        JSONObject event = MtsEvents.await(start, "/reporting/sessionEnd/v1/", "sessionEnd", null);
        assertNotNull(event);
        long playTime = event.getJSONObject("data").getLong("playTime");
        // Recomputes the expected total from the stored start and end times, for example 600 +
        // 122000 / 1000 = 722; playTime may be one second below that.
        long played = 600L + (bfgSettings.getLong("session_endtime", 0) - bfgSettings.getLong("session_starttime", 0)) / 1000;
        assertTrue(playTime + " played " + played, playTime <= played && playTime >= played - 1);
        // The sent total is saved back as game_playtime, so this session's time is not counted a
        // second time later.
        assertEquals(playTime, bfgSettings.getLong("game_playtime", 0));
    }

    @Test
    public void customEventsFollowReportingPercentageAndAuthFlowIsSampled() throws Exception {
        // At these values the checks below expect throttledCustom and the first raveAuthFlow to be
        // dropped, while passingBfgCustom goes through.
        bfgSettings.set("reportingPercentage", 50);
        bfgSettings.set("authFlowReportingSamplePercentage", 0.0);
        bfgReporting.sharedInstance().logCustomEvent("throttledCustom", null);
        bfgReporting.sharedInstance().logBfgCustomEvent("raveAuthFlow", null);
        bfgReporting.sharedInstance().logBfgCustomEvent("passingBfgCustom", null);
        // KPI events are never throttled
        bfgReporting.sharedInstance().sendEventImmediately(
                bfgReporting.sharedInstance().buildCustomWrapperParams("kpiCustom", null, false),
                bfgReporting.urlForEndpoint("/telemetry", "/custom/v1/"), true);

        // The events that should arrive are awaited first, so by the time the two isEmpty checks
        // run, the dropped events would have had time to arrive if they had been sent.
        assertNotNull(MtsEvents.await(start, "/telemetry/bfgCustom/v1/", "bfgCustom", "passingBfgCustom"));
        assertNotNull(MtsEvents.await(start, "/telemetry/custom/v1/", "custom", "kpiCustom"));
        assertTrue(MtsEvents.received(start.server, "/telemetry/custom/v1/", "custom", "throttledCustom").isEmpty());
        assertTrue(MtsEvents.received(start.server, "/telemetry/bfgCustom/v1/", "bfgCustom", "raveAuthFlow").isEmpty());

        // At 100 the same raveAuthFlow event is sampled in and sent.
        bfgSettings.set("authFlowReportingSamplePercentage", 100.0);
        bfgReporting.sharedInstance().logBfgCustomEvent("raveAuthFlow", null);
        assertNotNull(MtsEvents.await(start, "/telemetry/bfgCustom/v1/", "bfgCustom", "raveAuthFlow"));
    }

    @Test
    public void badRequestDropsTheEventAndOtherErrorsKeepIt() throws Exception {
        Outcomes outcomes = observe();
        AnswerServer mts = new AnswerServer(400, "{\"error\":\"bad request\"}");
        try {
            // A 400 answer reports the event as failed and removes it from the queue.
            String dropped = send(mts, "droppedEvent");
            assertTrue(start.await(() -> outcomes.failed.contains(dropped)));
            // Removal is awaited because it can land after the failure notification.
            assertTrue(start.await(() -> !queued(dropped)));

            mts.status = 503;
            String kept = send(mts, "keptEvent");
            assertTrue(start.await(() -> outcomes.failed.contains(kept)));
            // A 503 answer also reports failure but leaves the event in the queue for a later
            // retry.
            assertTrue(queued(kept));
        } finally {
            mts.stop();
        }
    }

    @Test
    public void answerFailedIsReportedAndAnUnreadableAnswerIsLoggedAsAnError() throws Exception {
        Outcomes outcomes = observe();
        AnswerServer mts = new AnswerServer(200, "{\"result\":\"failed\"}");
        try {
            // A 200 answer whose result is failed counts as a failure, and the event is not kept.
            String failed = send(mts, "answeredFailed");
            assertTrue(start.await(() -> outcomes.failed.contains(failed)));
            assertTrue(start.await(() -> !queued(failed)));

            // A body that is not JSON is still reported as success, and an error event quoting the
            // raw body is sent to the telemetry error endpoint.
            mts.body = "<html>busy</html>";
            String unreadable = send(mts, "answeredUnreadable");
            assertTrue(start.await(() -> outcomes.succeeded.contains(unreadable)));
            JSONObject error = MtsEvents.await(start, "/telemetry/error/v1/", "error", "mtsRequest_invalidServerResponse");
            assertNotNull(error);
            assertEquals("<html>busy</html>", error.getJSONObject("data").getJSONObject("eventData").getString("mtsServerInvalidResult_responseData"));
        } finally {
            mts.stop();
        }
    }

    private static Outcomes observe() {
        Outcomes outcomes = new Outcomes();
        // The handlers are named by string, so renaming onSucceeded or onFailed breaks the
        // registration without a compile error.
        NSNotificationCenter.defaultCenter().addObserver(outcomes, "onSucceeded", bfgReporting.BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION, null);
        NSNotificationCenter.defaultCenter().addObserver(outcomes, "onFailed", bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION, null);
        return outcomes;
    }

    /**
     * Sends a KPI custom event to the server; returns its clientEventId.
     */
    private static String send(AnswerServer mts, String name) {
        bfgMTSWrapperParams params = bfgReporting.sharedInstance().buildCustomWrapperParams(name, null, false);
        // The URL points at the AnswerServer, not the launch server, so only this call meets the
        // chosen status and body.
        bfgReporting.sharedInstance().sendEventImmediately(params, mts.url() + "/telemetry/custom/v1/test", true);
        return params.clientEventId;
    }

    private static boolean queued(String clientEventId) {
        // A plain substring search of the saved queue text; an absent queue reads as the empty
        // string and gives false.
        return bfgSettings.getString("eventQueue", "").contains(clientEventId);
    }
}
