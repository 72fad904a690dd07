/*
 * Checks that asking twice for the current user's access token gives the same token both times.
 * The first call fetches it from the login server, and the second call only checks the kept token
 * there. Each test launches the program through RaveStart and closes it in tearDown.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import co.midalor.sdk.core.RaveUsers;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The access token is fetched once, kept, and checked with the server when used again. */
@RunWith(RobolectricTestRunner.class)
public class RaveAccessTokenTest {
    private RaveStart rave;

    @After
    public void tearDown() throws Exception {
        rave.close();
    }

    @Test
    public void aKeptTokenIsCheckedWithTheServerInsteadOfFetchedAgain() throws Exception {
        rave = RaveStart.launch();
        List<String> tokens = new ArrayList<String>();
        RaveUsers.fetchAccessToken((token, e) -> tokens.add(token));
        // Waiting here ensures the second call starts with a token already kept.
        rave.await(() -> tokens.size() == 1);
        RaveUsers.fetchAccessToken((token, e) -> tokens.add(token));
        rave.await(() -> tokens.size() == 2);

        assertNotNull(tokens.get(0));
        assertEquals(tokens.get(0), tokens.get(1));
        // Exactly one fetch, so the second call reused the kept token instead of asking for a new
        // one.
        assertEquals(1, rave.requests("GET", "/me/token").size());
        // The reuse is verified by one GET on the token's own path.
        assertEquals(1, rave.requests("GET", "/me/token/" + tokens.get(0)).size());
    }
}
