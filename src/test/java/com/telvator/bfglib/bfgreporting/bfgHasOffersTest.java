/*
 * Checks the Tune integration from launch to deep link. A launch set up for Tune must hand Tune
 * the advertising id and the tracking flag, turn a verified purchase and a custom event into
 * measured Tune events, give Tune a combined user id, and pass a Tune deep link on to the game's
 * deferred deep-link listener. launchWithTune is static and is also used by the UA reporting test,
 * and it blocks until tuneIsAvailable is true, so no test touches Tune before the library has set
 * it up. last scans the events Tune has measured and returns the newest one with a given name.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkListener;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;
import com.telvator.kanji.KanjiStart;
import com.tune.Tune;
import com.tune.TuneEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bfgHasOffersTest {
    private KanjiStart start;

    /**
     * The game's listener: keeps what it was given.
     */
    static class GameListener implements bfgDeferredDeepLinkListener {
        /**
         * Each entry holds the four callback arguments in order: link, error message, provider id
         * and launch time.
         */
        final List<Object[]> received = new ArrayList<Object[]>();

        public void didReceiveDeferredDeepLink(String deferredDeepLink, String errorMessage, int providerId, long timeTakenToLaunchMs) {
            received.add(new Object[] {deferredDeepLink, errorMessage, providerId, timeTakenToLaunchMs});
        }
    }

    /**
     * Starts the game with Tune on, a Google advertising id and ad tracking allowed (1).
     */
    static KanjiStart launchWithTune() throws Exception {
        // The settings are written inside the launch callback so they are in place when the
        // library starts; an empty hasoffers table is enough to turn Tune on.
        KanjiStart start = KanjiStart.launch(() -> {
            bfgSettings.set("hasoffers", new Hashtable<String, Object>());
            bfgSettings.set("GoogleAdvertisingID", "38400000-8cf0-11bd-b23e-10b96e40000d");
            bfgSettings.set("googleAdvertisingEnabled", 1);
        });
        // Blocks until the library reports Tune available, so the tests read Tune.getInstance only
        // after it has been configured.
        assertTrue(start.await(() -> bfgHasOffers.sharedInstance().tuneIsAvailable()));
        return start;
    }

    @Before
    public void setUp() throws Exception {
        start = launchWithTune();
    }

    @After
    public void tearDown() throws Exception {
        start.close();
    }

    @Test
    public void tuneGetsTheDeviceThePurchasesTheEventsAndHandsOnTheDeepLink() throws Exception {
        Tune tune = Tune.getInstance();
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", tune.getGoogleAdvertisingId());
        // Tracking is allowed, so limit-ad-tracking is off.
        assertFalse(tune.getGoogleLimitAdTracking());

        // The price override is set before the verification notification, so the purchase event
        // carries 1.99 as its revenue instead of a store price.
        bfgSettings.set("reporting_price_override", "1.99");
        // Posting the verification-succeeded notification with the product id is what produces the
        // purchase event checked below.
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "gems.small"));
        TuneEvent purchase = last(tune, "purchase");
        assertNotNull(purchase);
        assertEquals(1.99, purchase.getRevenue(), 0.0001);
        // The advertiser reference id of the purchase is the device's BFGUDID setting.
        assertEquals(bfgSettings.getString("BFGUDID", null), purchase.getAdvertiserRefId());

        // The array is the event name followed by one item name and its value; the checks below
        // expect level_up as both event name and attribute3, and level with 5 as the first event
        // item's name and attribute1.
        bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(new String[] {"level_up", "level", "5"});
        TuneEvent custom = last(tune, "level_up");
        assertNotNull(custom);
        assertEquals("level_up", custom.getAttribute3());
        assertEquals("level", custom.getEventItems().get(0).getItemname());
        assertEquals("5", custom.getEventItems().get(0).getAttribute1());
        // Tune knows the player as raveId_udid.
        assertEquals(bfgRaveInternal.sharedInstance().raveId() + "_" + bfgSettings.getString("BFGUDID", null), tune.getUserId());

        GameListener game = new GameListener();
        bfgDeferredDeepLinkTracker.getInstance().setDeferredDeepLinkListener(game);
        // The link is fed straight into the listener Tune holds, which should forward it to the
        // game's listener exactly once with no error message.
        tune.getDeeplinkListener().didReceiveDeeplink("game://room/7");
        assertEquals(1, game.received.size());
        assertEquals("game://room/7", game.received.get(0)[0]);
        assertNull(game.received.get(0)[1]);
        assertEquals(1, game.received.get(0)[2]);
        // Only a non-negative launch time is required, because its exact value depends on timing.
        assertTrue((Long) game.received.get(0)[3] >= 0);
    }

    static TuneEvent last(Tune tune, String name) {
        TuneEvent found = null;
        // Holds the list's monitor while iterating, so writers that lock the same list cannot add
        // an event during the scan.
        synchronized (tune.getMeasuredEvents()) {
            // Keeps overwriting found instead of returning early, so the result is the last
            // matching event, or null when none matches.
            for (TuneEvent event : tune.getMeasuredEvents()) {
                if (name.equals(event.getEventName())) {
                    found = event;
                }
            }
        }
        return found;
    }
}
