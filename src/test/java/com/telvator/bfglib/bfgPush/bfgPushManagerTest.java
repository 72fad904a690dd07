/*
 * Robolectric tests of push messages turned into notifications. The first test sends one Firebase
 * message and one Amazon message through the app's services and expects one notification each. It
 * then opens the Firebase one and restarts the activity, after which the push id from the
 * message's tracking JSON must be set and a sessionStart request must carry it. The second test
 * needs no game start. It sends an Upsight push broadcast and checks the notification that the
 * app's factory builds.
 */
package com.telvator.bfglib.bfgPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.kanji.KanjiStart;
import com.upsight.android.googlepushservices.internal.PushBroadcastReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInServer;

/** Push messages become notifications whose opening starts a session reported as from a push. */
@RunWith(RobolectricTestRunner.class)
public class bfgPushManagerTest {
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        if (start != null) {
            start.close();
        }
    }

    @Test
    public void aFirebaseOrAmazonMessageIsNotifiedAndOpeningItStartsAPushSession() throws Exception {
        start = KanjiStart.launch();
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The collapse_key becomes the notification id through its hashCode, and the tracking
        // JSON's id 42 is what the session must later report.
        Intent fcm = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("title", "Event")
                .putExtra("message", "The winter event started").putExtra("tracking", "{\"id\":42}").putExtra("collapse_key", "event");
        // startCommand passes the message intent to the service, which is enough to post the
        // notification.
        Robolectric.buildService(bfgFirebaseMessagingService.class, fcm).create().startCommand(0, 1);
        // The Amazon message has no title, so the title check below expects the app label instead.
        Intent adm = new Intent(ADMMessageHandlerBase.ACTION_RECEIVE).putExtra("message", "Gems on sale");
        // handleIntent runs the intent service's work on the calling thread, so the notification
        // is posted before the next line.
        Robolectric.buildIntentService(bfgADMMessageHandler.class, adm).create().handleIntent();

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly two notifications, one from each service.
        assertEquals(2, posted.size());
        Notification event = shadowOf(notifications).getNotification("event".hashCode());
        assertEquals("The winter event started", shadowOf(event).getContentText().toString());
        boolean amazon = false;
        // The loop ORs the match over every posted notification, because the Amazon notification's
        // id is not known to the test.
        for (Notification n : posted) {
            amazon |= "Gems on sale".equals(shadowOf(n).getContentText().toString())
                    && app.getString(app.getApplicationInfo().labelRes).equals(shadowOf(n).getContentTitle().toString());
        }
        assertTrue(amazon);

        // Opening it: the launcher activity gets the intent and the next session is a push one.
        Intent opened = shadowOf(event.contentIntent).getSavedIntent();
        // The extra is read with a false default, so a missing extra fails the assertion.
        assertTrue(opened.getBooleanExtra("opened_from_push", false));
        start.controller.pause().stop();
        assertTrue(start.await(() -> bfgSettings.get("session_endtime") != null));
        // Moving the stored end time back by 31 s makes the resume count as a new session.
        bfgSettings.set("session_endtime", (Long) bfgSettings.get("session_endtime") - 31000);
        // Unlike the local notification test, the intent is delivered through newIntent, as an
        // activity that is already running would get it.
        start.controller.newIntent(opened);
        start.controller.restart().resume();
        // The push id comes from the tracking JSON's "id" field, read as the string "42".
        assertTrue(start.await(() -> "42".equals(((bfgManagerInternal) bfgManager.sharedInstance()).getPushId())));
        assertTrue(start.await(() -> {
            for (StandInServer.Request r : start.server.requests("/reporting/sessionStart/v1/")) {
                // The session start must name the push source and carry the id.
                if (r.body.contains("BFpush") && r.body.contains("42")) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void anUpsightPushIsPostedAsTheAppsFactoryBuildsIt() {
        // No KanjiStart is launched here, so start stays null and tearDown skips close.
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent().setClass(app, PushBroadcastReceiver.class)
                .putExtra("title", "Offer").putExtra("message", "A long offer text").putExtra("message_id", "m1"));
        // The broadcast is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hashCode of message_id.
        Notification built = shadowOf(notifications).getNotification("m1".hashCode());
        assertEquals(R.drawable.ic_notification_small, built.getSmallIcon().getResId());
        assertEquals("Offer", shadowOf(built).getContentTitle().toString());
        // getBigText shows that the message was set with the big text style.
        assertEquals("A long offer text", shadowOf(built).getBigText().toString());
        // FLAG_AUTO_CANCEL removes the notification from the tray when it is tapped.
        assertTrue((built.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }
}
