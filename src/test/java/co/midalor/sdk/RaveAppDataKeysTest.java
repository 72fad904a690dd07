/*
 * Covers the game's save key through bfgRaveAppDataKeys and RaveAppDataKeys. After launch, the
 * device's key is registered and selected on the login server and reported to the game's
 * listeners. A malformed key is refused with an error, and a well-formed one becomes the server's
 * selection. Tests count requests on the login server to show which calls reached it.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.core.RaveAppDataKeys;
import co.midalor.sdk.core.RaveUsers;

import com.telvator.bfglib.bfgreporting.bfgRaveAppDataKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's save key: the device's key is made the server's, told to the game, and can be changed. */
@RunWith(RobolectricTestRunner.class)
public class RaveAppDataKeysTest {
    private RaveStart rave;

    @After
    public void tearDown() throws Exception {
        rave.close();
    }

    @Test
    public void theLocalKeyIsSelectedOnTheServerAndAnInvalidKeyIsRefused() throws Exception {
        rave = RaveStart.launch();
        // A fetch answers even before the game listens for changes.
        List<String> fetched = new ArrayList<String>();
        // The fetch is made before any listener is set, so its answer proves a fetch is answered
        // without one.
        bfgRaveAppDataKeys.fetchCurrentAppDataKey((current, previous, unresolved, e) -> fetched.add(current));
        rave.await(() -> !fetched.isEmpty());
        List<String> changed = new ArrayList<String>();
        bfgRaveAppDataKeys.listenForStateChange((current, previous, unresolved, e) -> changed.add(current));
        // The listener's first call carries the key that the rest of the test compares against.
        rave.await(() -> !changed.isEmpty());

        String key = changed.get(0);
        // The key is 32 lowercase hexadecimal characters.
        assertTrue(key.matches("[0-9a-f]{32}"));
        // The key the game hears is the one sent as uuid when the key was created on the server.
        assertEquals(key, new JSONObject(rave.requests("POST", "/me/application/save_keys").get(0).body).getString("uuid"));
        // The same key was also selected on the server by a PUT on its path.
        assertTrue(rave.requests("PUT", "/me/application/save_keys/" + key).size() > 0);
        // RaveAppDataKeys keeps the same key as the last selected one.
        assertEquals(key, RaveAppDataKeys.getLastSelectedKey());

        List<Exception> errors = new ArrayList<Exception>();
        // A string not in the key's shape is refused, and the listener's error is recorded so the
        // wait can end.
        bfgRaveAppDataKeys.selectRaveAppDataKey("not-a-key", (current, previous, unresolved, e) -> errors.add(e));
        rave.await(() -> !errors.isEmpty());
        // The error is a RaveException carrying code 700.
        assertEquals(700, ((RaveException) errors.get(0)).getErrorCode());

        // Thirty-two hexadecimal characters, so this key is in the accepted shape.
        String other = "0123456789abcdef0123456789abcdef";
        List<String> selected = new ArrayList<String>();
        // A null entry is recorded on error, so a failed select ends the wait and then fails the
        // equality check below.
        bfgRaveAppDataKeys.selectRaveAppDataKey(other, (current, previous, unresolved, e) -> selected.add(e == null ? current : null));
        rave.await(() -> !selected.isEmpty());
        assertEquals(other, selected.get(0));
        // The server's selection, not the local one: a state fetch still on its way may overwrite that.
        assertEquals(1, rave.requests("PUT", "/me/application/save_keys/" + other).size());
    }

    @Test
    public void selectsInARowEachLeaveTheirKeySelectedWithoutAStateFetch() throws Exception {
        rave = RaveStart.launch();
        List<String> changed = new ArrayList<String>();
        bfgRaveAppDataKeys.listenForStateChange((current, previous, unresolved, e) -> changed.add(current));
        rave.await(() -> !changed.isEmpty());
        // Baseline count of state fetches, taken after the first state change so later selects can
        // be measured against it.
        int stateFetches = rave.requests("GET", "/me/application/save_keys").size();

        // Three well-formed keys that differ only in their first character, so each select really
        // changes the selection.
        for (String key : new String[] { "0123456789abcdef0123456789abcdef", "1123456789abcdef0123456789abcdef", "2123456789abcdef0123456789abcdef" }) {
            List<String> selected = new ArrayList<String>();
            bfgRaveAppDataKeys.selectRaveAppDataKey(key, (current, previous, unresolved, e) -> selected.add(e == null ? current : null));
            rave.await(() -> !selected.isEmpty());
            assertEquals(key, selected.get(0));
            List<String> onServer = new ArrayList<String>();
            // Reads the key back from the server for the current user's id, so the check does not
            // rely on local state.
            RaveAppDataKeys.fetchUserKey(RaveUsers.getCurrent().getRaveId(), (found, e) -> onServer.add(found));
            rave.await(() -> !onServer.isEmpty());
            assertEquals(key, onServer.get(0));
        }
        // The count is unchanged, so none of the three selects triggered a state fetch.
        assertEquals(stateFetches, rave.requests("GET", "/me/application/save_keys").size());
    }
}
