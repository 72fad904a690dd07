/*
 * Launches with a game service identifier and stores a token environment that doesn't match the
 * current language and version. It then asks bfgGameTokenManager for a token through a listener
 * that records either the token or the error text. It checks the token's prefix, the JSON body
 * sent to /identity/gameTokens and the environment stored afterwards. A second request must be
 * answered from the kept token without a new server call.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.kanji.KanjiStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgGameTokenManagerTest {
    private KanjiStart start;

    @After
    public void tearDown() throws Exception {
        // Not guarded like the other tests, so it relies on launch having succeeded.
        start.close();
    }

    @Test
    public void tokenComesFromTheTokenServerAndIsKeptForLanguageAndVersion() throws Exception {
        // The identifier is set inside launch's callback, before the program starts.
        start = KanjiStart.launch(() -> bfgSettings.set("game_service_identifier", "game-42"));
        final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
        bfgGameTokenManager.TokenListener listener = new bfgGameTokenManager.TokenListener() {
            public void onCompletion(String token) {
                tokens.add(token);
            }

            public void onError(Exception e) {
                // Errors become strings too, so the await ends and the failing assertion shows the
                // message.
                tokens.add("error: " + e.getMessage());
            }
        };
        // A token kept for another language or version doesn't count.
        bfgSettings.set("game_service_token_environment", "xx_0");
        bfgGameTokenManager.waitForToken(listener);
        assertTrue(start.await(() -> !tokens.isEmpty()));
        // The token itself doubles as the assertion message, and it must begin with the identifier
        // and a dot.
        assertTrue(tokens.get(0), tokens.get(0).startsWith("game-42."));

        List<StandInServer.Request> asked = start.server.requests("/identity/gameTokens");
        // The last request to the token endpoint is the one that produced the token checked above.
        JSONObject body = asked.get(asked.size() - 1).json();
        assertEquals(bfgUtils.getAppIdentifier(), body.getString("bundleExternalId"));
        assertEquals("android", body.getString("platform"));
        // The kept environment is the preferred language and the app version code joined by an
        // underscore, and that replaces the "xx_0" set before.
        assertEquals(bfgUtils.userPreferredLanguage() + "_" + bfgUtils.getAppVersionCode(),
                bfgSettings.getString("game_service_token_environment", null));

        // Kept: the next caller gets it without asking the server again.
        int asks = start.server.requests("/identity/gameTokens").size();
        bfgGameTokenManager.waitForToken(listener);
        // No await comes before reading index 1, so the kept token must reach the listener
        // synchronously on this thread.
        assertEquals(tokens.get(0), tokens.get(1));
        assertEquals(asks, start.server.requests("/identity/gameTokens").size());
    }
}
