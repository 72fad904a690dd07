/*
 * Robolectric tests of device registration by the UDID manager. A launch posts the device to
 * /device/android/v1/ with a BFGUDID of 40 lowercase hex digits that is also saved in settings,
 * and the sessionStart event that follows carries the same id. Another test checks that a
 * network-change notification after an offline period brings a further
 * BFUDID_NOTIFICATION_UPDATED, and that a RaveIdChanged notification then sends the newly saved
 * UDID. The last starts with no network and an unreachable device host, and checks that the device
 * registers once the network returns and one CONNECTIVITY_ACTION broadcast is sent.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.bfgreporting.MtsEvents;
import com.telvator.kanji.KanjiStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgUDIDManagerTest {
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        // Every test here assigns start, so no null check is needed.
        start.close();
    }

    @Test
    public void deviceIsRegisteredWithItsUdidAndTheUpdateStartsTheSession() throws Exception {
        start = KanjiStart.launch();
        assertTrue(start.awaitRequests("/device/android/v1/", 1));
        JSONObject device = start.server.requests("/device/android/v1/").get(0).json();
        String udid = bfgSettings.getString("BFGUDID", null);
        // The UDID itself is the failure message, so a mismatch shows its value; the pattern
        // accepts exactly 40 lowercase hex digits.
        assertTrue(udid, udid.matches("[0-9a-f]{40}"));
        assertEquals(udid, device.getString("BFGUDID"));
        assertTrue(bfgManager.sharedInstance().userID() >= 20000000000L);

        // BFUDID_NOTIFICATION_UPDATED starts the session.
        JSONObject sessionStart = MtsEvents.await(start, "/reporting/sessionStart/v1/", "sessionStart", null);
        assertNotNull(sessionStart);
        assertEquals(udid, sessionStart.getString("bfgudid"));
    }

    @Test
    public void raveIdChangesStillResendAfterAnOfflinePeriod() throws Exception {
        start = KanjiStart.launch();
        // Recording starts before the waits below, so start.notes counts every later
        // BFUDID_NOTIFICATION_UPDATED.
        start.observe(bfgUDIDManager.BFUDID_NOTIFICATION_UPDATED);
        // The first update is done once the session has started.
        assertNotNull(MtsEvents.await(start, "/reporting/sessionStart/v1/", "sessionStart", null));

        // The network comes back after an offline period.
        int updates = start.notes.size();
        bfgUDIDManager.sharedInstance().notification_network_changed(null);
        assertTrue(start.await(() -> start.notes.size() > updates));

        String udid = "76543210fedcba9876543210fedcba9876543210";
        // The new id is written straight into settings; the RaveIdChanged notification is what
        // makes the manager send it, and registered looks for it in the device requests.
        bfgSettings.set("BFGUDID", udid);
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("RaveIdChanged", null));
        assertTrue(start.await(() -> registered(udid)));
    }

    @Test
    public void oneBroadcastAfterAnOfflineStartRegistersTheDevice() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The runnable prepares an offline start, and the extra argument has launch record
        // BFUDID_NOTIFICATION_UPDATED from the very start.
        start = KanjiStart.launch(() -> {
            shadowOf(cm).setActiveNetworkInfo(null);
            bfgSettings.set("mts_serverdomain", "http://127.0.0.1:1"); // the device host unreachable
        }, bfgUDIDManager.BFUDID_NOTIFICATION_UPDATED);
        // The start's update and the login's both fail on the unreachable host.
        assertTrue(start.await(() -> start.notes.size() >= 2));
        StandInServer.pointSettingsAt(start.server);

        shadowOf(cm).setActiveNetworkInfo(online);
        // A single broadcast with the network restored must be enough for the device request to
        // arrive.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(start.awaitRequests("/device/android/v1/", 1));
    }

    /**
     * True once any device request carries this BFGUDID; a body that fails to parse ends the scan
     * with false, and the caller's await can ask again.
     */
    private boolean registered(String udid) {
        for (StandInServer.Request r : start.server.requests("/device/android/v1/")) {
            try {
                if (udid.equals(r.json().optString("BFGUDID"))) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
