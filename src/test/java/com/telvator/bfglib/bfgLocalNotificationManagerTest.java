/*
 * Robolectric tests for local notifications, each run through the game's own start via KanjiStart.
 * The first test schedules two notifications and cancels one, then replays what the platform would
 * do. It sends the boot broadcast to the receiver, which sets the alarm again, then hands the
 * receiver the alarm's saved intent, which posts the notification. Opening the posted notification
 * must lead to a new session reported as coming from a local notification. The second test shows
 * that a notification scheduled with a null intent still opens KanjiActivity.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telvator.kanji.KanjiActivity;
import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServer;

/** Local notifications: scheduled, delivered by the alarm, set again after a reboot, cancelled, opened. */
@RunWith(RobolectricTestRunner.class)
public class bfgLocalNotificationManagerTest {
    /**
     * Launched by each test and shut down in tearDown, so no test inherits another's running game.
     */
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        // Guards the case where launch threw before the field was set.
        if (start != null) {
            start.close();
        }
    }

    @Test
    public void aScheduledNotificationIsPostedByItsAlarmSurvivesARebootAndOpensALocalSession() throws Exception {
        start = KanjiStart.launch();
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 3,600,000 ms puts the alarm one hour ahead, so it cannot fire by itself during the test.
        long at = System.currentTimeMillis() + 3600000;

        // A second notification one second later is scheduled and cancelled at once, so the checks
        // below can show its alarm and its notification are both gone.
        long cancelled = bfgLocalNotificationManager.sharedInstance().scheduleNotification("Gift", "A gift waits", R.drawable.ic_notification_small,
                new Intent(app, KanjiActivity.class), at + 1000, true);
        bfgLocalNotificationManager.sharedInstance().cancelNotification(cancelled);
        long id = bfgLocalNotificationManager.sharedInstance().scheduleNotification("Energy full", "Come back and play",
                R.drawable.ic_notification_small, new Intent(app, KanjiActivity.class), at, true);
        // getNextScheduledAlarm removes the alarm from the shadow's queue, so the null peek that
        // follows proves exactly one alarm was left after the cancel.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // A reboot loses the alarms; the boot broadcast sets them again.
        new NotificationAlarmBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The alarm set again after the boot broadcast keeps the same trigger time, which shows
        // the schedule was kept across the reboot.
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);

        // The alarm goes off.
        new NotificationAlarmBroadcastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        // scheduleNotification returns a long, but the posted notification is looked up by its id
        // cast to int.
        Notification posted = shadowOf(notifications).getNotification((int) id);
        assertNotNull(posted);
        assertEquals("Energy full", shadowOf(posted).getContentTitle().toString());
        // The cancelled id never reaches the notification manager, even though the alarm for the
        // other notification fired.
        assertNull(shadowOf(notifications).getNotification((int) cancelled));

        // Opening it starts the next session as opened from a local notification.
        Intent opened = shadowOf(posted.contentIntent).getSavedIntent();
        // The extra is read with a false default, so the assertion fails if the extra is missing.
        assertTrue(opened.getBooleanExtra("openedFromLocal", false));
        // Stopping the activity must first store session_endtime, which the await checks before
        // the value is changed.
        start.controller.pause().stop();
        assertTrue(start.await(() -> bfgSettings.get("session_endtime") != null));
        // Moving the stored end time 31 s into the past makes the resume below count as a new
        // session, so a sessionStart request is expected.
        bfgSettings.set("session_endtime", (Long) bfgSettings.get("session_endtime") - 31000);
        // setIntent hands the opened intent to the activity before it restarts, so the session
        // start can see the openedFromLocal extra.
        start.activity().setIntent(opened);
        start.controller.restart().resume();
        // Polls the requests the server received until a sessionStart body names the local
        // notification as its source.
        assertTrue(start.await(() -> {
            for (StandInServer.Request r : start.server.requests("/reporting/sessionStart/v1/")) {
                if (r.body.contains("local_notification")) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void aNotificationScheduledWithoutAnIntentOpensTheGame() throws Exception {
        start = KanjiStart.launch();
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long id = bfgLocalNotificationManager.sharedInstance().scheduleNotification("Daily bonus", "Collect it", R.drawable.ic_notification_small,
                null, System.currentTimeMillis() + 60000, true);
        // The alarm is fired straight from its saved intent, with no reboot step in between.
        new NotificationAlarmBroadcastReceiver().onReceive(app, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent opened = shadowOf(shadowOf(notifications).getNotification((int) id).contentIntent).getSavedIntent();
        // With a null intent the content intent still targets the launcher activity and carries
        // the same openedFromLocal flag.
        assertEquals(KanjiActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("openedFromLocal", false));
    }
}
