/*
 * Checks that a login error and a logout reach the game through the bfgRave delegate. After the
 * logout a new guest is logged in, and the game can still read the previous user's id.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgreporting.bfgRave;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login errors and a logout reach the game; after the logout the player is a new guest. */
@RunWith(RobolectricTestRunner.class)
public class RaveLogoutTest {
    private RaveStart rave;

    @After
    public void tearDown() throws Exception {
        rave.close();
    }

    @Test
    public void aFailedLoginIsAnErrorAndALogoutLeavesANewGuest() throws Exception {
        rave = RaveStart.launch();
        bfgRave bfg = bfgRave.sharedInstance();
        // This plugin is not configured, so the login fails and a LoginError event is recorded.
        // The null listener leaves the delegate as the only observer.
        MidaLor.authenticationManager.loginWith("Google+", null);
        rave.awaitEvent("LoginError", 0);
        assertTrue(rave.errors.get(0) instanceof RavePluginConfigurationException);

        MidaLor.authenticationManager.loginWith("Facebook", null);
        // The Facebook login is awaited through bfgRave's state, since no listener was given.
        rave.await(() -> bfg.isCurrentAuthenticated());
        String facebookUser = bfg.currentRaveId();
        // Logins counted before the logout, so the next wait catches the guest login that follows
        // it.
        int logins = rave.count("DidLogin");

        bfg.logoutCurrentUser();
        rave.awaitEvent("DidLogout", 0);
        rave.awaitEvent("DidLogin", logins);
        assertTrue(bfg.isCurrentGuest());
        assertNotEquals(facebookUser, bfg.currentRaveId());
        // The newest login names the Facebook user as the previous one.
        assertEquals(facebookUser, rave.logins.get(rave.logins.size() - 1).previousRaveId);
        assertEquals(facebookUser, bfg.lastRaveId());
        assertEquals("none", bfg.getCurrentAuthenticatedPlugin());
        // The new guest starts with no contacts.
        assertTrue(MidaLor.contactsManager.getAll().isEmpty());
    }
}
