/*
 * Covers the current user. It tests display-name rules and pushes, local edits pushed later,
 * picture upload, account lookups by email, identities, random users, and user reports. Each
 * step's result is read from the recorded requests on the login server or from RaveUsers after a
 * refresh.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.sdk.core.RaveUsersManager;

import com.telvator.bfglib.bfgreporting.bfgRave;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The current user: its state, refresh, changes pushed to the login server, and user queries. */
@RunWith(RobolectricTestRunner.class)
public class RaveUsersTest {
    private RaveStart rave;

    @After
    public void tearDown() throws Exception {
        rave.close();
    }

    @Test
    public void aChangedDisplayNameIsPushedAndObserversHearTheChangedKey() throws Exception {
        rave = RaveStart.launch();
        List<Collection<String>> changes = new ArrayList<Collection<String>>();
        // Each observer call adds the collection of changed keys.
        RaveUsers.addCurrentUserObserver(changes::add);

        bfgRave.changeRaveDisplayName("Bob");
        // The short name is counted as failed without any wait, so this failure is reported before
        // the call returns.
        assertEquals(1, rave.count("NameFailed"));
        bfgRave.changeRaveDisplayName("Sixteen Chars 16");
        // Sixteen characters are accepted, and success arrives later as a NameChanged event.
        rave.awaitEvent("NameChanged", 0);

        // The name is pushed as user.display_name in a PUT on /me.
        JSONObject pushed = new JSONObject(rave.requests("PUT", "/me").get(0).body);
        assertEquals("Sixteen Chars 16", pushed.getJSONObject("user").getString("display_name"));
        assertEquals("Sixteen Chars 16", bfgRave.currentRaveDisplayName());
        // The first change the observers hear names the displayName key.
        assertTrue(changes.get(0).contains("displayName"));

        RaveStart.Call refresh = new RaveStart.Call();
        RaveUsers.updateCurrent(refresh);
        assertNull(rave.await(refresh));
        // A refresh from the server returns the pushed name, so the server kept it.
        assertEquals("Sixteen Chars 16", RaveUsers.getCurrent().getDisplayName());
    }

    @Test
    public void anEditOfTheCurrentUserIsPushedAfterTheGameReadTheUser() throws Exception {
        rave = RaveStart.launch();
        // The edit is local only, yet the game reads the new name before any push.
        RaveUsers.getCurrent().setDisplayName("Wrenna");
        assertEquals("Wrenna", bfgRave.currentRaveDisplayName());
        RaveStart.Call push = new RaveStart.Call();
        RaveUsers.pushCurrent(push);
        assertNull(rave.await(push));
        // The push sends the edited name.
        assertEquals("Wrenna", new JSONObject(rave.requests("PUT", "/me").get(0).body).getJSONObject("user").getString("display_name"));
        assertEquals("Wrenna", RaveUsers.getCurrent().getDisplayName());
    }

    @Test
    public void pictureAccountCheckIdentitiesRandomUsersAndReports() throws Exception {
        rave = RaveStart.launch();
        String raveId = RaveUsers.getCurrent().getRaveId();

        File picture = File.createTempFile("picture", ".jpg");
        // A three-byte temporary file serves as the picture to upload.
        Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
        RaveStart.Call upload = new RaveStart.Call();
        RaveUsers.pushProfilePicture(picture.getPath(), upload);
        assertNull(rave.await(upload));
        // After the upload, the picture URL ends with the user's id.
        assertTrue(RaveUsers.getCurrent().getPictureURL().endsWith(raveId));

        RaveUsersManager.RaveUserChanges email = new RaveUsersManager.RaveUserChanges();
        email.setEmail("player@example.com");
        RaveStart.Call push = new RaveStart.Call();
        // Setting this email lets the first lookup below find the account.
        RaveUsers.pushUserChanges(email, push);
        assertNull(rave.await(push));
        boolean[] exists = new boolean[2];
        RaveUsers.checkAccountExists("player@example.com", (found, hasPassword, e) -> exists[0] = found);
        // The second slot stores the negation, so both slots are true only when the first email is
        // found and the second is not.
        RaveUsers.checkAccountExists("nobody@example.com", (found, hasPassword, e) -> exists[1] = !found);
        rave.await(() -> exists[0] && exists[1]);

        List<List<String>> identities = new ArrayList<List<String>>();
        RaveUsers.fetchIdentities((ids, e) -> identities.add(ids));
        List<List<RaveUser>> random = new ArrayList<List<RaveUser>>();
        // Asks for up to 5 random users of the application app.
        RaveUsers.fetchRandomUsersForApplication("app", true, 5, (users, e) -> random.add(users));
        rave.await(() -> !identities.isEmpty() && !random.isEmpty());
        assertTrue(identities.get(0).contains(raveId));
        // The first random user returned is the current user.
        assertEquals(raveId, random.get(0).get(0).getRaveId());

        RaveStart.Call report = new RaveStart.Call();
        RaveUsers.reportUser(raveId, "spam", report);
        assertNull(rave.await(report));
        RaveStart.Call badReport = new RaveStart.Call();
        RaveUsers.reportUser("not-an-id", badReport);
        // A malformed id is refused with code 700.
        assertEquals(700, rave.await(badReport).getErrorCode());
        // Only the valid report reached the server, so the refused one was rejected before any
        // request.
        assertEquals(1, rave.start.server.requests("/me/report_user").size());
    }
}
