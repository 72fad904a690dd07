/*
 * Checks that a restart without the login server keeps the session. It points the SDK at an
 * address where the test expects no server and initializes again. The same user, access token and
 * save key must then come from what the first, online run stored.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.core.RaveAppDataKeys;
import co.midalor.sdk.core.RaveUsers;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveAppDataKeys;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without the login server the SDK starts from the stored session, token and keys. */
@RunWith(RobolectricTestRunner.class)
public class RaveOfflineTest {
    private RaveStart rave;

    @After
    public void tearDown() throws Exception {
        rave.close();
    }

    @Test
    public void aRestartWithoutTheServerKeepsTheUserTokenAndKey() throws Exception {
        rave = RaveStart.launch();
        String raveId = bfgRave.sharedInstance().currentRaveId();
        List<String> answers = new ArrayList<String>();
        RaveUsers.fetchAccessToken((token, e) -> answers.add(token));
        bfgRaveAppDataKeys.listenForStateChange((current, previous, unresolved, e) -> answers.add(current));
        // One answer is the token and the other is the current key, recorded while the server was
        // reachable.
        rave.await(() -> answers.size() == 2);

        // Port 1 on the local host, where no server answers.
        RaveSettings.set(RaveSettings.General.ServerURL, "http://127.0.0.1:1");
        RaveStart.Call restart = new RaveStart.Call();
        MidaLor.initializeRave(RuntimeEnvironment.getApplication(), restart);
        // Initialization still completes without an error and enters offline mode.
        assertNull(rave.await(restart));

        assertTrue(MidaLor.isOfflineMode());
        assertEquals(raveId, MidaLor.getCurrentUser().getRaveId());
        List<String> offline = new ArrayList<String>();
        RaveUsers.fetchAccessToken((token, e) -> offline.add(token));
        RaveAppDataKeys.fetchCurrentState((selected, rejected, unresolved, e) -> offline.add(selected));
        rave.await(() -> offline.size() == 2);
        // Both earlier answers come back offline, so the token and the key were kept from the
        // online run.
        assertTrue(offline.containsAll(answers));
    }
}
