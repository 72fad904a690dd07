/*
 * Checks that the UA reporting service sends a D1 event to Tune once for a session on the day
 * after first launch. setUp reuses the Tune launch from bfgHasOffersTest. The test moves the
 * first-launch time in the UA reporting database a day back, runs the intent service by hand for
 * each session, and counts the D1 events Tune has measured before and after.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.telvator.bfglib.bfgTimeManager;
import com.telvator.kanji.KanjiStart;
import com.tune.Tune;
import com.tune.TuneEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class bfgUAReportingTest {
    private KanjiStart start;

    @Before
    public void setUp() throws Exception {
        start = bfgHasOffersTest.launchWithTune();
    }

    @After
    public void tearDown() throws Exception {
        start.close();
    }

    @Test
    public void aSessionTheDayAfterTheFirstLaunchSendsD1Once() throws Exception {
        // Installed yesterday, with the shipped rules already taken in then.
        bfgUAReportingDatabase db = new bfgUAReportingDatabase(RuntimeEnvironment.getApplication());
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000.
        db.setFirstLaunchDtm(bfgTimeManager.adjustedNowMs() - 24L * 60 * 60 * 1000);
        db.setRulesVersion(1);
        // Counts from the current total rather than zero, since the launch may already have
        // measured events of its own.
        int before = count("D1");

        session();
        assertEquals(before + 1, count("D1"));
        // repeatMax is 1: a second session today sends nothing more.
        session();
        assertEquals(before + 1, count("D1"));
    }

    private static void session() {
        Robolectric.buildIntentService(bfgUAReporting.class, new Intent()).create().handleIntent();
    }

    private static int count(String name) {
        int n = 0;
        // Holds the list's monitor while counting, the same locking bfgHasOffersTest.last uses.
        synchronized (Tune.getInstance().getMeasuredEvents()) {
            for (TuneEvent event : Tune.getInstance().getMeasuredEvents()) {
                if (name.equals(event.getEventName())) {
                    n++;
                }
            }
        }
        return n;
    }
}
