/*
 * Takes the promo dashboard through a cold start. A launch with the dashboard enabled in settings
 * must start the dashboard activity, which loads a page from the test server's gdn path and
 * handles bfg_android_sdk command URLs itself. started drains the application's started-activity
 * queue inside start.await until it finds an intent for a given class name or action. The test
 * builds the activity from that intent, checks the loaded URL and the web client's answers, then
 * taps continue and expects the activity to finish and a dashboard notification to arrive.
 */
package com.telvator.bfglib.bfgwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgSettings;
import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The promo dashboard at a cold start: shown, its command URLs, then the continue message. */
@RunWith(RobolectricTestRunner.class)
public class bfgWebGDNViewControllerTest {
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        if (start != null) {
            start.close();
        }
    }

    private Intent started(String className) throws Exception {
        // A one-element array lets the lambda hand the found intent back out.
        Intent[] found = new Intent[1];
        assertTrue(start.await(() -> {
            Intent next;
            // Intents taken while searching leave the queue, so one that does not match is gone
            // for later calls.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Intents without a component, such as implicit view intents, are matched by their
                // action instead of a class name.
                if (className.equals(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    @Test
    public void theDashboardShowsItsPageHandlesItsCommandsAndContinues() throws Exception {
        // The startup settings of an earlier run enabled the dashboard.
        start = KanjiStart.launch(new Runnable() {
            public void run() {
                bfgSettings.set("dashboard_active", 1);
                bfgSettings.set("dashboard_show_after_this_many_runs", 0);
            }
        });
        start.observe("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED");
        Intent gdn = started(bfgWebGDNViewController.class.getName());
        ActivityController<bfgWebGDNViewController> screen = Robolectric.buildActivity(bfgWebGDNViewController.class, gdn).setup();
        // Lets queued main-thread work finish, so the page load has happened before its URL is
        // read.
        start.idle();
        assertFalse(screen.get().isFinishing());
        String shown = shadowOf(screen.get().mWebView).getLastLoadedUrl();
        assertTrue(shown, shown.startsWith(start.server.url() + "/gdn/"));
        assertTrue(shown.contains("bundleID=com.telvator.bfglib"));

        WebViewClient client = shadowOf(screen.get().mWebView).getWebViewClient();
        // Command URLs on the bfg_android_sdk host return true, so the web view does not load them
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(screen.get().mWebView, "http://bfg_android_sdk/bfgTapListHeader?tab=new"));
        assertTrue(client.shouldOverrideUrlLoading(screen.get().mWebView, "http://bfg_android_sdk/bfgOpenUrl?url=https%3A%2F%2Fgames.example%2Fx&element=feature"));
        // The open-URL command decodes its url parameter and starts a view intent for it.
        assertEquals("https://games.example/x", started(Intent.ACTION_VIEW).getDataString());
        // Ordinary pages return false and are left to the web view.
        assertFalse(client.shouldOverrideUrlLoading(screen.get().mWebView, "https://games.example/page"));

        assertTrue(client.shouldOverrideUrlLoading(screen.get().mWebView, "http://bfg_android_sdk/bfgTapContinue"));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Either of the two observed notifications is enough to end the wait.
        assertTrue(start.await(() -> !start.notes.isEmpty()));
    }
}
