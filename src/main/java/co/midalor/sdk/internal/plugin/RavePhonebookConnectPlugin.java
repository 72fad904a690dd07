/*
 * Treats the device contacts' email rows as external contacts and sends their addresses to the
 * contacts manager on a friend sync. initialize must run first, since the other permission and
 * contact methods use the stored context. Readiness, tokens and new-token requests all come down
 * to whether READ_CONTACTS is granted, checked afresh on each call. The sync records its date only
 * when the server add succeeds.
 */
package co.midalor.sdk.internal.plugin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.internal.core.RaveContactImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's phone book: its contacts' emails are the external contacts, and a friend sync adds
 * them on the login server. Usable once the app may read contacts.
 */
public class RavePhonebookConnectPlugin extends RaveConnectPluginBase {
    public static final String TYPE = "Phonebook";
    private Context context;

    @Override
    public void initialize(Context context) {
        this.context = context;
    }

    private boolean canReadContacts() {
        // Checked on each call instead of stored, so a permission granted or revoked at runtime is
        // seen at once.
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /** The phone book needs no account; its "token" is there while contacts may be read. */
    @Override
    public String getCurrentToken(RaveTokenType tokenType) {
        // The token type is ignored; the plugin's name serves as the token whenever contacts may
        // be read.
        return canReadContacts() ? TYPE : null;
    }

    /** Ready while contacts may be read: the phone book has no connect state on the server. */
    @Override
    public void checkReadiness(RaveAuthenticationManager.RaveReadinessListener listener) {
        // The inherited lastKnownReadiness is updated before the listener hears the result.
        lastKnownReadiness = canReadContacts();
        callSafely(TYPE, lastKnownReadiness, listener, null);
    }

    @Override
    public void getNewToken(RaveCompletionListener listener) {
        // A null exception reports success.
        callSafely(TYPE, listener, canReadContacts() ? null : new RaveException("Reading contacts is not permitted"));
    }

    private List<RaveContact> readContacts() {
        List<RaveContact> contacts = new ArrayList<RaveContact>();
        // All Email rows, with no filter, so a person with two addresses yields two contacts; the
        // projection's order fixes column 0 as the address and column 1 as the name.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
        // A null cursor, which the resolver may return, gives an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contacts.add(new RaveContactImpl(TYPE, cursor.getString(0), cursor.getString(1), null));
            }
            cursor.close();
        }
        return contacts;
    }

    @Override
    public boolean supportsExternalContacts() {
        return true;
    }

    @Override
    public void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener) {
        // The query runs on the caller's thread before the listener is called with no error.
        callSafely(TYPE, listener, readContacts(), null);
    }

    @Override
    public void syncFriends(final RaveCompletionListener listener) {
        // The addresses are read anew for each sync, and an address found on several rows is sent
        // as often as it appears.
        List<String> emails = new ArrayList<String>();
        for (RaveContact contact : readContacts()) {
            emails.add(contact.getExternalIds().get(TYPE));
        }
        MidaLor.contactsManager.addPhoneBookContactsByEmail(emails, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                if (exception == null) {
                    // Only a successful add moves the recorded sync date; a failure leaves the
                    // previous date in place.
                    saveLastFriendsSyncDate();
                }
                callSafely(TYPE, listener, exception);
            }
        });
    }

    @Override
    public String getKeyName() {
        return TYPE;
    }

    @Override
    public String getDisplayName() {
        return TYPE;
    }

    @Override
    public String getRaveAuthKey() {
        // Differs in case from the "Phonebook" key name that getKeyName returns.
        return "phonebook";
    }
}
