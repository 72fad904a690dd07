package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.telvator.kanji.BfgStringsWrapper;
import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Rules the start rests on: the held-back start, the language mapping, the saved settings. */
@RunWith(RobolectricTestRunner.class)
public class bfgStartRulesTest {
    /**
     * Set by each test that launches; the string-file refusal test never launches, which is why
     * tearDown checks for null before closing.
     */
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        if (start != null) {
            start.close();
        }
    }

    @Test
    public void aStartBehindTheLockScreenWaitsForTheUserToUnlock() throws Exception {
        final KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // The runnable passed to launch sets the keyguard to restricted input mode from the start,
        // so the program meets a locked screen as it comes up.
        start = KanjiStart.launch(() -> shadowOf(keyguard).setinRestrictedInputMode(true));
        // The sleep and the idle give an unheld start time to send its settings request, so the
        // empty list checked next shows the start really waited.
        Thread.sleep(300);
        start.idle();
        assertTrue(start.server.requests("/startup/settings/v1/").isEmpty());
        assertFalse(bfgManager.activitiesStateResumed());

        // Unlocking is simulated in this order: the keyguard is cleared first, then
        // ACTION_USER_PRESENT is broadcast, which releases the held-back start.
        shadowOf(keyguard).setinRestrictedInputMode(false);
        start.activity().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(start.awaitRequests("/startup/settings/v1/", 1));
        assertTrue(bfgManager.activitiesStateResumed());
        // engineGot(2000, 1) counts engine calls on slot 2000 with data 1, awaited to show that
        // the released start went on through to the engine.
        assertTrue(start.await(() -> KanjiStart.engineGot(2000, 1)));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void traditionalChineseGetsTheTraditionalText() throws Exception {
        start = KanjiStart.launch();
        // The file maps each key to one text per language; stringFromKey looks up the file name
        // without its extension, then the key, so hello/title resolves to the zh-Hant entry under
        // zh-rTW.
        BfgStringsWrapper.loadStringFile("hello.bfgstrings",
                "{\"title\":{\"en\":\"Hello\",\"zh-Hans\":\"简体\",\"zh-Hant\":\"繁體\"}}");

        assertEquals("繁體", BfgStringsWrapper.stringFromKey("hello/title"));
    }

    @Test
    public void aStringFileThatIsNotJsonIsRefused() {
        assertFalse(BfgStringsWrapper.loadStringFile("broken.bfgstrings", "not json"));
    }

    @Test
    public void theInstallIsReportedOnceAcrossLaunches() throws Exception {
        start = KanjiStart.launch();
        assertTrue(start.awaitRequests("/reporting/install/v1/", 1));
        // The playSessionId of the first install report marks which launch made it; every install
        // request the second launch sees is compared with it.
        String firstSession = start.server.requests("/reporting/install/v1/").get(0).json().getString("playSessionId");
        start.close();

        start = KanjiStart.launch();
        // Waiting for the session start means the second launch is well under way before its
        // install requests are checked.
        assertTrue(start.awaitRequests("/reporting/sessionStart/v1/", 1));
        // The first launch's install may be sent again if its answer came after the close; no new one is made.
        Thread.sleep(500);
        // Every install request present now must carry the first session's id, whether or not it
        // is a resend; an empty list also passes.
        for (StandInServer.Request install : start.server.requests("/reporting/install/v1/")) {
            assertEquals(firstSession, install.json().getString("playSessionId"));
        }
    }
}
