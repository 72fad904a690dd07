/*
 * Covers logging in, connecting and disconnecting through the connect plugins of
 * MidaLor.authenticationManager. It checks what each plugin sends to the login server, which user
 * the session ends up on, and what the game then reads from bfgRave. RaveStart.Call collects each
 * completion, and a null error from rave.await means success.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.susi.SusiAPI;

import com.facebook.AccessToken;
import com.telvator.bfglib.bfgreporting.bfgRave;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in and connecting through the connect plugins, heard by the game through bfgRave. */
@RunWith(RobolectricTestRunner.class)
public class RaveAuthenticationTest {
    private RaveStart rave;

    @After
    public void tearDown() throws Exception {
        rave.close();
    }

    @Test
    public void aFacebookLoginSendsTheTokenAndTheGameHearsIt() throws Exception {
        rave = RaveStart.launch();
        // Logins heard so far, so awaitEvent waits for the one this login causes rather than the
        // launch's guest login.
        int logins = rave.count("DidLogin");
        RaveStart.Call login = new RaveStart.Call();
        MidaLor.authenticationManager.loginWith("Facebook", login);
        assertNull(rave.await(login));

        rave.awaitEvent("DidLogin", logins);
        // The Facebook token sent to the server is the one the Facebook SDK holds as current.
        JSONObject sent = new JSONObject(rave.requests("POST", "/auth/facebook").get(0).body);
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), sent.getString("token"));
        assertNotNull(MidaLor.getCurrentUser().getFacebookId());
        assertTrue(bfgRave.sharedInstance().isCurrentAuthenticated());
        // The game sees the plugin under the lowercase name facebook.
        assertEquals("facebook", bfgRave.sharedInstance().getCurrentAuthenticatedPlugin());
    }

    @Test
    public void aBigFishLoginUsesTheAccountServersToken() throws Exception {
        rave = RaveStart.launch();
        BFIDConnectPlugin bigFish = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        // The authenticator signs up on the account server through SusiAPI and hands the returned
        // user token and email to the plugin's handler.
        bigFish.setAuthenticator(handler -> SusiAPI.getInstance().signUp("fish@example.com", "secret1",
                (response, timeout) -> handler.onAuthenticated(response.usertoken, response.useremail, null)));
        RaveStart.Call login = new RaveStart.Call();
        MidaLor.authenticationManager.loginWith("BigFish", login);
        assertNull(rave.await(login));

        // The plugin's login reaches the server at /auth/telvator with that email and the token
        // the plugin now holds.
        JSONObject sent = new JSONObject(rave.requests("POST", "/auth/telvator").get(0).body);
        assertEquals("fish@example.com", sent.getString("email"));
        assertEquals(bigFish.getCurrentToken(), sent.getString("usertoken"));
        assertEquals("fish", MidaLor.getCurrentUser().getThirdPartyId());
        // The game sees this plugin as big_fish.
        assertEquals("big_fish", bfgRave.sharedInstance().getCurrentAuthenticatedPlugin());
    }

    @Test
    public void aPluginIsConnectedToTheGuestAndDisconnected() throws Exception {
        rave = RaveStart.launch();
        // Id of the guest created at launch.
        String guestId = MidaLor.getCurrentUser().getRaveId();
        RaveStart.Call connect = new RaveStart.Call();
        MidaLor.authenticationManager.connectTo("Facebook", connect);
        assertNull(rave.await(connect));
        // Connecting keeps the same user, unlike a login, and only attaches the Facebook id to it.
        assertEquals(guestId, MidaLor.getCurrentUser().getRaveId());
        assertNotNull(MidaLor.getCurrentUser().getFacebookId());

        // Array slots let the lambdas store results. Each slot stays null until its callback runs,
        // which is what the waits test.
        AtomicBoolean[] connected = new AtomicBoolean[2];
        MidaLor.authenticationManager.fetchConnectStateOf("Facebook", (isConnected, id, e) -> connected[0] = new AtomicBoolean(isConnected));
        rave.await(() -> connected[0] != null);
        assertTrue(connected[0].get());

        RaveStart.Call disconnect = new RaveStart.Call();
        MidaLor.authenticationManager.disconnectFrom("Facebook", disconnect);
        // The disconnect itself must complete without an error before the state is fetched again.
        assertNull(rave.await(disconnect));
        MidaLor.authenticationManager.fetchConnectStateOf("Facebook", (isConnected, id, e) -> connected[1] = new AtomicBoolean(isConnected));
        rave.await(() -> connected[1] != null);
        assertFalse(connected[1].get());
        // After the disconnect, the plugin no longer holds an access token.
        assertNull(MidaLor.authenticationManager.getCurrentTokenFrom("Facebook", co.midalor.sdk.connect.RaveConnectPlugin.RaveTokenType.ACCESS));
    }
}
