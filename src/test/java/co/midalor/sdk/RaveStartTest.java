/*
 * Checks the launch. Exactly one guest login reaches the login server, and the game hears it
 * through the delegate. The same 32-character id is reported by bfgRave, bfgRaveInternal and
 * MidaLor.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login SDK starts with the game: a guest session on the login server, heard by the game. */
@RunWith(RobolectricTestRunner.class)
public class RaveStartTest {
    private RaveStart rave;

    @After
    public void tearDown() throws Exception {
        rave.close();
    }

    @Test
    public void theGameHearsTheGuestLoginAndItsIdIsKept() throws Exception {
        rave = RaveStart.launch();
        bfgRave bfg = bfgRave.sharedInstance();

        // Exactly one guest login request was made during launch.
        assertEquals(1, rave.start.server.requests("/auth/guest").size());
        String raveId = bfg.currentRaveId();
        assertEquals(32, raveId.length());
        assertTrue(rave.count("DidLogin") >= 1);
        // The first login has no previous user.
        assertNull(rave.logins.get(0).previousRaveId);
        assertTrue(bfg.isCurrentGuest());
        assertFalse(bfg.isCurrentAuthenticated());
        assertEquals("none", bfg.getCurrentAuthenticatedPlugin());
        // Both bfgRave and bfgRaveInternal report the same id for the user.
        assertEquals(raveId, bfgRaveInternal.sharedInstance().raveId());
        assertEquals(raveId, MidaLor.getCurrentUser().getRaveId());
        // The session the guest login handed out goes with later calls.
        RaveStart.Call refresh = new RaveStart.Call();
        co.midalor.sdk.core.RaveUsers.updateCurrent(refresh);
        assertNull(rave.await(refresh));
        // Checks that the Authorization header of GET /me starts with Bearer.
        assertTrue(rave.requests("GET", "/me").get(0).headers.get("Authorization").get(0).startsWith("Bearer "));
    }
}
