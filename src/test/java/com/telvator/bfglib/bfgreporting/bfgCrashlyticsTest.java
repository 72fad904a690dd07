/*
 * Robolectric test that values set through bfgCrashlytics reach the Crashlytics key map, with one
 * launch made in setUp and closed in tearDown.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.Crashlytics;
import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class bfgCrashlyticsTest {
    private KanjiStart start;

    @Before
    public void setUp() throws Exception {
        start = KanjiStart.launch();
    }

    @After
    public void tearDown() throws Exception {
        start.close();
    }

    @Test
    public void customKeysReachCrashlytics() throws Exception {
        bfgCrashlytics.sharedInstance().setString("lastScene", "harbour");
        bfgCrashlytics.sharedInstance().setInt("coins", 40);
        // A value under an empty key is expected to be dropped, as the last assertion checks.
        bfgCrashlytics.sharedInstance().setBoolean("", true);

        // The keys are read straight from the Crashlytics instance once the setters return.
        Map<String, Object> keys = Crashlytics.getInstance().getKeys();
        assertEquals("harbour", keys.get("lastScene"));
        // 40 is compared as an Integer, so the key must hold the int as it was set.
        assertEquals(40, keys.get("coins"));
        assertTrue(!keys.containsKey(""));
        // The program's own key, set as the game resumed
        assertTrue(String.valueOf(keys.get("bfgSdkVersion")).matches("[0-9a-f]{8}"));
    }
}
