/*
 * Covers the contacts manager. It checks contacts found by email and their deletion, Facebook
 * friend sync and when it posts, external contacts from Facebook and the phone book, and invites
 * through the Facebook invite dialog. Tests read the login server's recorded /me/contacts posts to
 * count sync runs. The call helper turns each listener-based call into a blocking step that must
 * succeed.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.core.RaveCoreContacts;

import com.facebook.share.widget.AppInviteDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

/** Contacts on the login server, Facebook friend sync, and invites through Facebook. */
@RunWith(RobolectricTestRunner.class)
public class RaveContactsTest {
    private RaveStart rave;

    @After
    public void tearDown() throws Exception {
        rave.close();
    }

    /**
     * Runs the action with a fresh Call, waits for it to complete, and fails the test if it
     * reported an error.
     */
    private void call(java.util.function.Consumer<RaveCompletionListener> action) throws Exception {
        RaveStart.Call call = new RaveStart.Call();
        action.accept(call);
        assertNull(rave.await(call));
    }

    @Test
    public void aPlayerFoundByEmailBecomesAContactAndCanBeDeleted() throws Exception {
        rave = RaveStart.launch();
        // The launch's guest becomes the friend to be found later.
        String friend = RaveUsers.getCurrent().getRaveId();
        RaveUsersManager.RaveUserChanges email = new RaveUsersManager.RaveUserChanges();
        email.setEmail("friend@example.com");
        // Giving the friend an email makes the account findable by that address.
        call(l -> RaveUsers.pushUserChanges(email, l));
        MidaLor.logOut();
        // A logout starts a new guest, so the wait ends once a user other than the friend is
        // logged in.
        rave.await(() -> MidaLor.isLoggedIn() && !friend.equals(MidaLor.getCurrentUser().getRaveId()));

        RaveContactsManager contacts = MidaLor.contactsManager;
        // The new user adds the friend by email.
        call(l -> contacts.addPhoneBookContactsByEmail(Arrays.asList("friend@example.com"), l));
        // The list of contacts using this application is refreshed before it is read.
        call(contacts::updateAllUsingThisApplication);
        List<RaveContact> using = contacts.getAllUsingThisApplication();
        // Exactly one match, and it is the friend's account.
        assertEquals(1, using.size());
        assertEquals(friend, using.get(0).getUser().getRaveId());

        call(l -> contacts.deleteContact(friend, l));
        // The list is refreshed again, so the empty result reflects the deletion on the server.
        call(contacts::updateAllUsingThisApplication);
        assertTrue(contacts.getAllUsingThisApplication().isEmpty());
    }

    @Test
    public void facebookFriendSyncRunsWhenStartedOrTheLiveFriendListChanged() throws Exception {
        rave = RaveStart.launch();
        RaveContactsManager contacts = MidaLor.contactsManager;
        call(l -> contacts.startFriendSyncFor("Facebook", l));
        assertTrue(contacts.isFriendSyncEnabled("Facebook"));
        // Starting the sync posts contacts with source facebook at once.
        assertEquals("facebook", new JSONObject(rave.requests("POST", "/me/contacts").get(0).body).getString("source"));

        // Not forced: the live friend list decides; it is new once, then unchanged.
        call(l -> ((RaveCoreContacts) contacts).tryFriendsSync("Facebook", false, l));
        call(l -> ((RaveCoreContacts) contacts).tryFriendsSync("Facebook", false, l));
        // Two posts in all: one from starting the sync and one from the first unforced try. The
        // second try saw an unchanged list and sent nothing.
        assertEquals(2, rave.requests("POST", "/me/contacts").size());

        contacts.stopFriendSyncFor("Facebook");
        assertFalse(contacts.isFriendSyncEnabled("Facebook"));
        // Even a forced try sends nothing once sync is stopped, so the count stays at 2.
        call(l -> ((RaveCoreContacts) contacts).tryFriendsSync("Facebook", true, l));
        assertEquals(2, rave.requests("POST", "/me/contacts").size());
    }

    @Test
    public void friendSyncForASourceWithNoPluginReportsAnError() throws Exception {
        rave = RaveStart.launch();
        RaveStart.Call sync = new RaveStart.Call();
        // Twitter has no plugin, so starting a sync for it must fail.
        MidaLor.contactsManager.startFriendSyncFor("Twitter", sync);
        assertNotNull(rave.await(sync));
        // The failure happens before any contacts are posted.
        assertTrue(rave.requests("POST", "/me/contacts").isEmpty());
    }

    @Test
    public void externalContactsAreFetchedThroughTheReadyFacebookPlugin() throws Exception {
        rave = RaveStart.launch();
        RaveStart.Call login = new RaveStart.Call();
        MidaLor.authenticationManager.loginWith("Facebook", login);
        assertNull(rave.await(login));
        Boolean[] ready = new Boolean[1];
        // The Facebook plugin must report itself ready after the login before external contacts
        // are fetched.
        MidaLor.authenticationManager.getConnectPlugin("Facebook").checkReadiness((isReady, e) -> ready[0] = isReady);
        rave.await(() -> ready[0] != null);
        assertTrue(ready[0]);

        Object[] fetched = new Object[1];
        MidaLor.contactsManager.fetchExternalFrom("Facebook", RaveContactsManager.RaveContactsFilter.INCLUDE_ALL,
                (found, e) -> fetched[0] = e != null ? e : found);
        rave.await(() -> fetched[0] != null);
        assertTrue(fetched[0] instanceof List);
    }

    @Test
    public void withContactsReadableTheStartAndLoginsWorkAndThePhonebookListsItsEntries() throws Exception {
        // The contacts permission is granted before launch, so the start and the login run with
        // contacts readable.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RoboCursor phonebook = new RoboCursor();
        phonebook.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.Contacts.DISPLAY_NAME));
        phonebook.setResults(new Object[][] { { "ann@example.com", "Ann" }, { "bo@example.com", "Bo" } });
        // The content resolver answers email queries with this two-row cursor.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, phonebook);
        rave = RaveStart.launch();
        RaveStart.Call login = new RaveStart.Call();
        MidaLor.authenticationManager.loginWith("Facebook", login);
        assertNull(rave.await(login));

        Object[] fetched = new Object[1];
        MidaLor.contactsManager.fetchExternalFrom("Phonebook", RaveContactsManager.RaveContactsFilter.INCLUDE_ALL,
                (found, e) -> fetched[0] = e != null ? e : found);
        rave.await(() -> fetched[0] != null);
        // Two entries, one for each cursor row.
        assertEquals(2, ((List<?>) fetched[0]).size());
    }

    @Test
    public void anInviteGoesThroughTheFacebookInviteDialog() throws Exception {
        rave = RaveStart.launch();
        // The invite dialog is expected to carry this URL as its app link.
        RaveSettings.set(RaveSettings.Facebook.AppInviteURL, "https://games.example/app");
        // Dialogs shown so far, so the new one sits at index shown.
        int shown = AppInviteDialog.getShown().size();
        call(l -> MidaLor.contactsManager.inviteToAppVia("Facebook", MidaLor.contactsManager.getFacebook(), "", l));
        assertEquals(shown + 1, AppInviteDialog.getShown().size());
        assertEquals("https://games.example/app", AppInviteDialog.getShown().get(shown).getApplinkUrl());
    }
}
