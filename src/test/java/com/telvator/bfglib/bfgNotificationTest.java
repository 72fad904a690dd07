/*
 * Robolectric test of notification channels built during the game's start, and of posting a
 * notification on one of them. Before launch, the test clears the static flag that allows channels
 * to be built only once. The launch hook adds an outdated channel and a one-entry
 * notification_channels setting. After the start, only the configured channel and the general
 * channel must remain, with their names and importance resolved. A notification is then posted
 * with an upper-case channel id and must land on the lower-case channel.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telvator.kanji.KanjiActivity;
import com.telvator.kanji.KanjiStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/** Notification channels from the settings at the start, and a notification posted on one. */
@RunWith(RobolectricTestRunner.class)
public class bfgNotificationTest {
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        if (start != null) {
            start.close();
        }
    }

    @Test
    public void theStartBuildsTheChannelsOfTheSettingAndANotificationIsPostedOnOne() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are built once a process; each test stands for a new process.
        Field built = bfgNotification.class.getDeclaredField("sNotificationChannelsHaveBeenDefined");
        built.setAccessible(true);
        // A null target works here because the field is static; setting it to false lets this
        // launch define the channels again.
        built.setBoolean(null, false);
        // The hook adds an "obsolete" channel and sets the channel list, so the start that follows
        // sees both.
        start = KanjiStart.launch(new Runnable() {
            public void run() {
                manager.createNotificationChannel(new NotificationChannel("obsolete", "Old", NotificationManager.IMPORTANCE_LOW));
                Hashtable<String, String> news = new Hashtable<String, String>();
                news.put("id", "News");
                // The name is given as a resource reference in text form; the assertion below
                // expects it resolved to the string "Help Center".
                news.put("name", "R.string.help_center_title");
                // Importance comes as a string; "4" must map to IMPORTANCE_HIGH.
                news.put("importance", "4");
                Vector<Hashtable<String, String>> channels = new Vector<Hashtable<String, String>>();
                channels.add(news);
                bfgSettings.set("notification_channels", channels);
            }
        });

        // Ids are sorted so the comparison does not depend on the order the manager returns them
        // in.
        List<String> ids = new ArrayList<String>();
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            ids.add(channel.getId());
        }
        Collections.sort(ids);
        // Exactly two ids: "obsolete" is gone, "News" is stored lower-cased as "news", and
        // "general" is added even though it is not in the setting.
        assertEquals("[general, news]", ids.toString());
        NotificationChannel news = manager.getNotificationChannel("news");
        assertEquals("Help Center", news.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, news.getImportance());
        assertEquals("General Notifications", manager.getNotificationChannel("general").getName().toString());

        // FLAG_UPDATE_CURRENT with request code 0 gives a PendingIntent whose identity the test
        // checks against the posted contentIntent.
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(app, KanjiActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel is passed as "NEWS"; the posted channel id "news" shows the name is matched
        // without regard to case.
        bfgNotification.submitNotification(app, 12, "Energy full", "Come back and play", R.drawable.ic_notification_small,
                null, null, null, "NEWS", open, true);
        Notification posted = shadowOf(manager).getNotification(12);
        assertNotNull(posted);
        assertEquals("news", posted.getChannelId());
        assertEquals("Energy full", shadowOf(posted).getContentTitle().toString());
        // The caller's PendingIntent is posted as given, not wrapped in a new one.
        assertEquals(open, posted.contentIntent);
        // The custom background drawable turns on the custom views.
        assertNotNull(posted.contentView);
    }
}
