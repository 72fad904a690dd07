/*
 * Robolectric test of a placement logged through bfgPlacements, with the Upsight billboard's
 * callbacks played by hand. The test waits until placements are no longer suppressed before it
 * logs one. The billboard opened for the scope then gets attach, rewards, purchases and detach in
 * turn. The test expects the four content notifications in that order and expects suppression to
 * be on only while the content is attached.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvator.kanji.KanjiStart;
import com.upsight.android.analytics.event.milestone.UpsightMilestoneEvent;
import com.upsight.android.marketing.UpsightBillboard;
import com.upsight.android.marketing.UpsightPurchase;
import com.upsight.android.marketing.UpsightReward;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Upsight placements through the Upsight stand-in: its content is played by the test. */
@RunWith(RobolectricTestRunner.class)
public class bfgPHPlacementTest {
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        if (start != null) {
            start.close();
        }
    }

    @Test
    public void aLoggedPlacementsContentPostsLoadedRewardPurchaseAndClosed() throws Exception {
        start = KanjiStart.launch();
        // Logging too early could meet the suppression flag from the start and open no billboard.
        assertTrue(start.await(() -> !bfgPlacementsInternal.getSuppressPlacement()));
        // Only these four names are recorded into start.notes, so the comparison below also checks
        // that no other observed notification was posted.
        start.observe("BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED", "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD",
                "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED");

        // A logged placement must both record the milestone and open a billboard whose scope
        // matches its name.
        bfgPlacements.sharedInstance().logPlacement("level_complete");
        assertTrue(UpsightMilestoneEvent.getRecorded().contains("level_complete"));
        UpsightBillboard billboard = null;
        // If more than one open billboard has this scope, the last one found is used.
        for (UpsightBillboard open : UpsightBillboard.getOpen()) {
            if ("level_complete".equals(open.getScope())) {
                billboard = open;
            }
        }
        assertNotNull(billboard);

        // onAttach returns a non-null result, and suppression is on from then until detach.
        assertNotNull(billboard.getHandler().onAttach("level_complete"));
        assertTrue(bfgPlacementsInternal.getSuppressPlacement());
        // Five coins are passed as a reward; the signature data is an empty object.
        billboard.getHandler().onRewards(Collections.<UpsightReward>singletonList(new UpsightReward() {
            public int getQuantity() { return 5; }
            public String getProduct() { return "coins"; }
            public JSONObject getSignatureData() { return new JSONObject(); }
        }));
        billboard.getHandler().onPurchases(Collections.<UpsightPurchase>singletonList(new UpsightPurchase() {
            public String getProduct() { return "com.telvator.bfglib.gems"; }
            public int getQuantity() { return 1; }
        }));
        // Detaching closes the content, which clears suppression and removes the billboard from
        // the open list.
        billboard.getHandler().onDetach();
        // idle lets any notifications still queued on the main looper arrive before notes are
        // compared.
        start.idle();

        // The order is that of the callbacks: attach, reward, purchase, detach.
        assertEquals(Arrays.asList("BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED", "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD",
                "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED"), start.notes);
        assertFalse(bfgPlacementsInternal.getSuppressPlacement());
        assertFalse(UpsightBillboard.getOpen().contains(billboard));
    }
}
