/*
 * Keeps users in the database through the mediator's DAO session. The contact, per-application
 * friend and Facebook contact lists are held in fields that live only as long as this object. The
 * synchronized methods guard the in-memory lists; clear and clearExcept also delete users from the
 * database and then reset every list.
 */
package co.midalor.sdk.internal.cache;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.dao.UserDao;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the SDK knows of the current user: users in the database, the contact lists of this
 * session in memory.
 */
public class RaveMeCache {
    private final RaveSessionMediator mediator;
    /**
     * This class never edits it in place: saves assign a new list and removeContact builds one, so
     * a list returned earlier keeps its contents.
     */
    private List<Contact> contacts = new ArrayList<Contact>();
    /**
     * Keyed by application id. loadFriends returns null for an app never saved, whereas the other
     * two lists start empty.
     */
    private final Map<String, List<Contact>> friendsByApplication = new HashMap<String, List<Contact>>();
    private List<FacebookContact> facebookContacts = new ArrayList<FacebookContact>();

    public RaveMeCache(RaveSessionMediator mediator) {
        this.mediator = mediator;
    }

    private UserDao users() {
        return mediator.getDaoSession().getUserDao();
    }

    /**
     * Both callers hold the lock. The map is cleared, while the lists are swapped for new empty
     * ones.
     */
    private void clearContacts() {
        contacts = new ArrayList<Contact>();
        friendsByApplication.clear();
        facebookContacts = new ArrayList<FacebookContact>();
    }

    public synchronized void clear() {
        users().deleteAll();
        clearContacts();
    }

    /** Keeps only the user with this id. */
    public synchronized void clearExcept(String raveId) {
        // Runs as one bulk delete query, without detaching entities already loaded in memory; the
        // contact lists are reset too.
        users().queryBuilder().where(UserDao.Properties.Uuid.notEq(raveId)).buildDelete().executeDeleteWithoutDetachingEntities();
        clearContacts();
    }

    public User loadUserByUuid(String uuid) {
        // Returns the first match of a query limited to one row, or null when no user has this
        // Uuid.
        List<User> found = users().queryBuilder().where(UserDao.Properties.Uuid.eq(uuid)).limit(1).list();
        return found.isEmpty() ? null : found.get(0);
    }

    public void saveUser(UserKind kind, User user) {
        // Insert-or-replace by the entity's key, so saving a user already stored overwrites its
        // row.
        users().insertOrReplace(user);
    }

    public synchronized List<Contact> loadContacts() {
        return contacts;
    }

    public synchronized void saveContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public synchronized void removeContact(String raveId) {
        List<Contact> kept = new ArrayList<Contact>();
        for (Contact contact : contacts) {
            // Compares raveId against each contact, so a contact whose id is null is always kept.
            if (!raveId.equals(contact.getRaveId())) {
                kept.add(contact);
            }
        }
        contacts = kept;
    }

    public synchronized List<Contact> loadFriends(String appId) {
        return friendsByApplication.get(appId);
    }

    public synchronized void saveFriends(String appId, List<Contact> friends) {
        friendsByApplication.put(appId, friends);
    }

    public synchronized List<FacebookContact> loadFacebookContacts() {
        return facebookContacts;
    }

    public synchronized void saveFacebookContacts(List<FacebookContact> facebookContacts) {
        this.facebookContacts = facebookContacts;
    }

    public synchronized RaveContact getContactByRaveId(String raveId) {
        for (Contact contact : contacts) {
            // A null raveId matches nothing; the first contact with the id is wrapped in a new
            // RaveContactImpl.
            if (raveId != null && raveId.equals(contact.getRaveId())) {
                return new RaveContactImpl(contact);
            }
        }
        return null;
    }
}
