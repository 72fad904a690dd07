/*
 * Robolectric test of the alert built from the startup notification settings. A single
 * notification is placed in the "notification" setting, with a window from one hour before now to
 * one hour after, and marked show-once. Posting the settings-updated notification shows the alert
 * and pauses the game. Its other button opens the link and lets the game run again. A second
 * settings update must not show the alert again.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.Gson;
import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The startup alert: a notification of the startup settings, inside its time window, shown once. */
@RunWith(RobolectricTestRunner.class)
public class bfgNotificationUITest {
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        if (start != null) {
            start.close();
        }
    }

    @Test
    public void theAlertInItsWindowIsShownOnceAndItsOtherButtonOpensTheLink() throws Exception {
        // The second argument names the notification the test waits for below in start.notes.
        start = KanjiStart.launch(null, "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED");
        // The start-up settings' answer is in, so it can't replace the notifications set below.
        assertTrue(start.await(() -> start.notes.contains("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED")));

        // Minutes are kept but seconds are fixed at 00, and Z writes the zone offset such as
        // +0000, so each date keeps its place relative to now to within a minute.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00Z", Locale.US);
        long now = System.currentTimeMillis();
        // The JSON is written with single quotes for readability; the replace below turns them
        // into double quotes before Gson parses it.
        String json = "{'messageId':7,'name':'sale','title':'Big sale','message':'Half price today','cancelButtonTitle':'Later',"
                + "'otherButtonTitle':'Show me','otherButtonLinkType':'external','otherButtonLink':'https://games.example/sale',"
                + "'language':'en','showOnce':1,'startDateTime':'" + format.format(new Date(now - 3600000)) + "',"
                + "'endDateTime':'" + format.format(new Date(now + 3600000)) + "','lastModifiedDateTime':'" + format.format(new Date(now - 60000)) + "'}";
        // The setting holds a list, even though it has one entry here.
        List<bfgStartupNotificationParams> notifications = new ArrayList<bfgStartupNotificationParams>();
        notifications.add(new Gson().fromJson(json.replace('\'', '"'), bfgStartupNotificationParams.class));
        // Set after the start-up answer arrived, so nothing that answer wrote can overwrite it.
        bfgSettings.set("notification", notifications);

        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
        // idle lets the posted notification be handled on the main looper before the dialog is
        // read.
        start.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Big sale", shadowOf(alert).getTitle().toString());
        assertEquals("Half price today", shadowOf(alert).getMessage().toString());
        // The game is paused while the alert is up.
        assertTrue(bfgManager.isPaused());

        // The positive button carries the other button's title and external link in this check.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        start.idle();
        // Started activities are skipped until one has ACTION_VIEW; if none has it, view stays
        // null and the next assertion fails.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("https://games.example/sale", view.getDataString());
        // The button closed the alert, so the game runs again.
        assertFalse(bfgManager.isPaused());

        // Recorded as shown: the next settings update shows nothing.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
        start.idle();
        // assertSame shows that no new dialog was created after the second update, because
        // showOnce is 1 and the alert was already shown.
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }
}
