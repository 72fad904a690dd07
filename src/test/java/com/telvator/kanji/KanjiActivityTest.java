/*
 * Runs the game's start-up jobs through KanjiActivity as launched by KanjiStart. The tests cover
 * fetching and applying settings, device registration, install and session reporting, repeat
 * delivery of notifications, ending and renewing sessions, the engine helpers in MgAndroidTools,
 * the connection check, and the web, mail and branding screens opened from BfgLibWrapper. They
 * also cover string tables by locale and sale labels. Each test launches its own start, and
 * tearDown closes it if one was made. Work posted to the main looper is flushed with start.idle,
 * and network results are waited for with await or awaitRequests. nextStarted drains started
 * intents until one targets a given activity class.
 */
package com.telvator.kanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgBrandingViewController;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgManagerPauseResumeDelegate;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgWebBrowser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The jobs of the start, each through KanjiActivity launched as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class KanjiActivityTest {
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        if (start != null) {
            start.close();
        }
    }

    @Test
    public void startFetchesAndAppliesSettingsRegistersReportsAndSignalsTheEngine() throws Exception {
        start = KanjiStart.launch(null, "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED");

        assertTrue(start.await(() -> start.notes.contains("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED")));
        // The settings path carries the language, the package name and the app version code: en,
        // the package, then 1.
        assertEquals("/startup/settings/v1/en/com.telvator.bfglib/1", start.server.requests("/startup/settings/v1/").get(0).path);
        assertEquals("com.telvator.bfglib", bfgSettings.getString("app_store_id", null));
        assertEquals(1, bfgSettings.getInteger("dashboard_active", 0));
        assertTrue(start.awaitRequests("/device/android/v1/com.telvator.bfglib", 1));
        assertTrue(start.awaitRequests("/reporting/install/v1/", 1));
        assertTrue(start.awaitRequests("/reporting/sessionStart/v1/", 1));
        assertTrue(start.await(() -> KanjiStart.engineGot(2000, 1)));
    }

    @Test
    public void aNotificationPostedAgainReachesItsObserverAgain() throws Exception {
        start = KanjiStart.launch();
        start.observe("again");
        NSNotification note = NSNotification.notificationWithName("again", null);
        // The same NSNotification object is posted twice with a looper flush after each, and the
        // observer must see it both times, giving a count of 2.
        NSNotificationCenter.defaultCenter().postNotification(note, 0);
        start.idle();
        NSNotificationCenter.defaultCenter().postNotification(note, 0);
        start.idle();
        assertEquals(2, Collections.frequency(start.notes, "again"));
    }

    @Test
    public void leavingEndsTheSessionAndComingBackAfterThirtySecondsStartsANewOne() throws Exception {
        start = KanjiStart.launch();
        assertTrue(start.awaitRequests("/reporting/sessionStart/v1/", 1));
        bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
        // The session id before leaving, compared below to tell whether a new session began.
        String playSession = manager.playSessionId;

        start.controller.pause().stop();
        assertTrue(start.awaitRequests("/reporting/sessionEnd/v1/", 1));
        // Stopping also writes the bfglib_settings file into the app's private directory.
        File saved = new File(start.activity().getDir("", Context.MODE_PRIVATE), "bfglib_settings");
        assertTrue(saved.exists());

        // Coming back at once keeps the same session id.
        start.controller.restart().resume();
        assertEquals(playSession, manager.playSessionId);

        start.controller.pause().stop();
        // Moves the saved end time 31 s back, past the thirty seconds named in the test, so the
        // next resume starts a new session and fetches settings again, 2 requests in all.
        bfgSettings.set("session_endtime", (Long) bfgSettings.get("session_endtime") - 31000);
        start.controller.restart().resume();
        assertNotEquals(playSession, manager.playSessionId);
        assertTrue(start.awaitRequests("/startup/settings/v1/", 2));

        final List<String> told = new ArrayList<String>();
        bfgManager.addPauseResumeDelegate(new bfgManagerPauseResumeDelegate() {
            public void bfgManagerShouldPauseGame() { told.add("pause"); }
            public void bfgManagerShouldResumeGame() { told.add("resume"); }
        });
        // The delegate hears only changes of state: two pauses then two resumes give [pause,
        // resume].
        bfgManager.pauseApp();
        bfgManager.pauseApp();
        bfgManager.resumeApp();
        bfgManager.resumeApp();
        assertEquals("[pause, resume]", told.toString());
    }

    @Test
    public void theEngineHelpersAnswerAndAct() throws Exception {
        start = KanjiStart.launch();
        KanjiActivity activity = start.activity();

        assertEquals(Build.MODEL, MgAndroidTools.getDeviceModel());
        assertEquals("en", MgAndroidTools.getCurrentLanguage());
        assertFalse(MgAndroidTools.isTablet());
        // 160 is the default screen density of the Robolectric environment.
        assertEquals(160, MgAndroidTools.getDpi());
        assertEquals("com.telvator.bfglib", MgAndroidTools.getPackageName());

        // 1 turns keep-screen-on on for the surface view, and 0 turns it off.
        MgAndroidTools.disableIdleTimer(1);
        assertTrue(activity.getSurfaceView().getKeepScreenOn());
        MgAndroidTools.disableIdleTimer(0);
        assertFalse(activity.getSurfaceView().getKeepScreenOn());

        RelativeLayout layout = (RelativeLayout) activity.getSurfaceView().getParent();
        // The spinner is added as the last child of the surface view's RelativeLayout; stopping
        // removes it, leaving one child.
        MgAndroidTools.startLoadingAnim();
        start.idle();
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof ProgressBar);
        MgAndroidTools.stopLoadingAnim();
        start.idle();
        assertEquals(1, layout.getChildCount());

        File shot = new File(activity.getCacheDir(), "wall.jpg");
        new FileOutputStream(shot).close();
        // Saving moves the file: the cache copy is gone, a copy lies under external storage in the
        // Samplestudio folder for the package, and an image row is inserted into MediaStore.
        MgAndroidTools.saveWallpaper(shot.getPath());
        assertFalse(shot.exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Samplestudio/com.telvator.bfglib/wall.jpg").exists());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());

        // idle runs any posted work before the check that the activity is finishing.
        MgAndroidTools.shutdownApp();
        start.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theConnectionCheckIsTrueOnlineAndAlertsOffline() throws Exception {
        start = KanjiStart.launch();
        assertTrue(BfgLibWrapper.bfgManagerCheckForInternetConnection());
        // While online, the check returns true and no alert has been shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager cm = (ConnectivityManager) start.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check returns false, and after the looper runs it shows a No
        // Connection alert with the no_connection message.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(BfgLibWrapper.bfgManagerCheckForInternetConnection());
        start.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("No Connection", shadowOf(alert).getTitle().toString());
        assertEquals(start.activity().getString(com.telvator.bfglib.R.string.no_connection), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void theGameOpensMoreGamesLegalPagesAWebPageTellAFriendAndTheBranding() throws Exception {
        start = KanjiStart.launch();
        start.observe("BFGBRANDING_NOTIFICATION_COMPLETED");
        KanjiActivity activity = start.activity();

        BfgLibWrapper.showMoreGames();
        start.idle();
        // More games shows an alert carrying the download message from the library's resources.
        assertEquals(activity.getString(com.telvator.bfglib.R.string.download_bfg_app_strategy_guide_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        BfgLibWrapper.showPrivacy();
        assertEquals("http://www.gamestudio.com.example/company/privacy.html", nextStarted(bfgWebBrowser.class).getStringExtra("startURL"));
        BfgLibWrapper.showTerms();
        assertEquals("http://www.gamestudio.com.example/company/terms.html", nextStarted(bfgWebBrowser.class).getStringExtra("startURL"));
        // VAR_LANGUAGE in the given URL is replaced by the current language, en here.
        BfgLibWrapper.showWebBrowser("https://pages.example/help?lang=VAR_LANGUAGE");
        assertEquals("https://pages.example/help?lang=en", nextStarted(bfgWebBrowser.class).getStringExtra("startURL"));

        BfgLibWrapper.showTellFriend();
        // Tell a friend starts a chooser for a result; the mail intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Play Kanji Game on my Android tablet", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I am playing Kanji Game.\nGet it here: https://play.example/store/apps/details?id=com.telvator.bfglib&ref=bfglib",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        BfgLibWrapper.startBranding();
        Intent branding = nextStarted(bfgBrandingViewController.class);
        // The branding list holds bfg_logo then kanji_logo, in that order.
        assertEquals("[bfg_logo, kanji_logo]", branding.getSerializableExtra("brandingList").toString());
        // Taking the branding activity through its lifecycle to destroy is what leads to the
        // completed notification.
        Robolectric.buildActivity(bfgBrandingViewController.class, branding).setup().pause().stop().destroy();
        assertTrue(start.await(() -> start.notes.contains("BFGBRANDING_NOTIFICATION_COMPLETED")));
    }

    private Intent nextStarted(Class<?> activityClass) {
        start.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Started intents for other classes are skipped and leave the queue.
        while (intent != null && !activityClass.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(intent);
        return intent;
    }

    @Test
    @Config(qualifiers = "de")
    public void stringTablesFollowTheLanguageWithFallbacksAndPropertiesAreRead() throws Exception {
        start = KanjiStart.launch();

        // Without a language argument the table for the current locale, de, is used, while passing
        // en selects the English title.
        assertEquals("Kanji-Spiel", BfgStringsWrapper.stringFromKey("mgl/app_title"));
        assertEquals("com.telvator.bfglib", BfgStringsWrapper.stringFromKey("mgl/app_id"));
        assertEquals("Kanji Game", BfgStringsWrapper.stringFromKey("mgl/app_title", "en"));
        // A missing key returns a not-found marker string naming the key, not null.
        assertEquals("<string 'mgl/no_such_entry' not found>", BfgStringsWrapper.stringFromKey("mgl/no_such_entry"));

        assertEquals(KanjiProperies.appStoreType.google, KanjiProperies.getAppStore());
        assertEquals("00000000-0000-0000-0000-000000000000", KanjiProperies.getStringProperty("yandex.appmetrika.key"));
        assertEquals(0, KanjiProperies.getMainObbFileVersion());
    }

    @Test
    public void saleLabelsComeFromThePromoDashboardStrings() throws Exception {
        start = KanjiStart.launch();
        // 30 gives the formatted 30% OFF label, while 100 gives FREE instead of 100% OFF.
        assertEquals("30% OFF", BfgStringsWrapper.getPercentOffLocalized(30));
        assertEquals("FREE", BfgStringsWrapper.getPercentOffLocalized(100));
    }
}
