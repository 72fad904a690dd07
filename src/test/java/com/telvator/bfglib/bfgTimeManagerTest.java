package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgreporting.AnswerServer;
import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class bfgTimeManagerTest {
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static final long HOUR = 60L * 60 * 1000;
    private KanjiStart start;

    @Before
    public void setUp() throws Exception {
        start = KanjiStart.launch();
    }

    @After
    public void tearDown() throws Exception {
        // The time manager lives on: leave it in step with this machine's clock.
        bfgSettings.set("bfg_time_service", start.server.url() + "/time/");
        bfgTimeManager.sharedInstance().notification_app_resumed(null);
        // Waits until the delta is back within three seconds, undoing the hour the second test
        // leaves behind so later tests start in step.
        start.await(() -> Math.abs(bfgTimeManager.sharedInstance().getForgivingDeltaInMilliseconds()) < 3000);
        start.close();
    }

    @Test
    public void clockIsSyncedWithTheTimeServerAndFirstLaunchIsKept() throws Exception {
        // What the resume notification does
        bfgTimeManager.sharedInstance().notification_app_resumed(null);
        assertTrue(start.await(() -> !start.server.requests("/time/").isEmpty()
                && bfgTimeManager.sharedInstance().getDidUpdateThisSession()));
        assertTrue(Math.abs(bfgTimeManager.adjustedNowMs() - System.currentTimeMillis()) < 3000);

        long first = bfgTimeManager.sharedInstance().getFirstLaunchDateTime();
        // The server's Date header has whole seconds, so the adjusted clock may trail by under one.
        assertTrue(first <= bfgTimeManager.adjustedNowMs() + 1000);
        // A second read gives the same value, so the first-launch date is kept between calls.
        assertEquals(first, bfgTimeManager.sharedInstance().getFirstLaunchDateTime());
        // One millisecond past two full days counts as 2 days: first + 2 * 24 * HOUR + 1 = first +
        // 172,800,001 ms.
        assertEquals(2, bfgTimeManager.sharedInstance().getDaysSinceFirstLaunch(first + 2 * 24 * HOUR + 1));
    }

    @Test
    public void aServerClockAnHourBehindGivesAnHourOfDelta() throws Exception {
        AnswerServer clock = new AnswerServer(200, "");
        try {
            // The RFC 1123 HTTP-date form, in GMT with English day and month names, which is what
            // a Date header carries.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            clock.date = format.format(new Date(System.currentTimeMillis() - HOUR));
            bfgSettings.set("bfg_time_service", clock.url() + "/");
            bfgTimeManager.sharedInstance().notification_app_resumed(null);

            // With the server's clock an hour behind, the delta reads about +HOUR, and the
            // adjusted clock is local time minus that delta, as the next assertion checks.
            assertTrue(start.await(() -> Math.abs(bfgTimeManager.sharedInstance().getForgivingDeltaInMilliseconds() - HOUR) < 3000));
            assertTrue(Math.abs(bfgTimeManager.adjustedNowMs() - (System.currentTimeMillis() - HOUR)) < 3000);
            // The delta is also saved in settings under time_manager_delta.
            assertTrue(Math.abs(bfgSettings.getLong("time_manager_delta", 0) - HOUR) < 3000);
            assertFalse(clock.received.isEmpty());
        } finally {
            clock.stop();
        }
    }
}
