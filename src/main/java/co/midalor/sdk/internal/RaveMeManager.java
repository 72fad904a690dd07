/*
 * Sends the current user's requests through the MeApiController found via the session mediator,
 * pairing each with a parser that turns the JSON answer into what the callback is given. The
 * parsers for contact, friend and Facebook-contact lists also store the list in the lazily made
 * RaveMeCache, and deleting a contact removes it there. Request bodies are built here as
 * JSONObjects. A JSONException while building becomes an IllegalStateException, and an unreadable
 * image file becomes an IllegalArgumentException; both are thrown before anything is sent. The
 * callback should be set before a call, since its current value is handed to the controller with
 * the request.
 */
package co.midalor.sdk.internal;

import android.util.Base64;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.cache.RaveMeCache;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.core.RaveUserImpl;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsPostField;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user's operations. Each reports through the callback set last before it was called,
 * and keeps what it fetched in the cache.
 */
public class RaveMeManager {
    private final RaveSessionMediator mediator;
    /**
     * Passed by value into each request, so replacing it later does not redirect requests already
     * sent; null until setOperationCallback is called.
     */
    private IOperationManager.IOperationCallback callback;
    private RaveMeCache cache;

    public RaveMeManager(RaveSessionMediator mediator) {
        this.mediator = mediator;
    }

    public void setOperationCallback(IOperationManager.IOperationCallback callback) {
        this.callback = callback;
    }

    /**
     * Made on first use and then reused, so the contact lists it holds in memory last as long as
     * this manager.
     */
    public RaveMeCache getCache() {
        if (cache == null) {
            cache = new RaveMeCache(mediator);
        }
        return cache;
    }

    /**
     * Looked up on every call, so the mediator's managers controller must be set before any
     * operation runs.
     */
    private MeApiController api() {
        return mediator.getManagersController().getController(MeApiController.class);
    }

    /**
     * Package-visible so RaveUserManager can reuse the conversion helpers; keeps the array's
     * order.
     */
    static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Also used by RaveUserManager.checkUser; each element must be a JSON object, else
     * getJSONObject throws JSONException.
     */
    static List<User> users(JSONArray array) throws JSONException {
        List<User> list = new ArrayList<User>();
        for (int i = 0; i < array.length(); i++) {
            list.add(RaveUserImpl.fromJSON(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * A missing "contacts" key throws JSONException instead of giving an empty list.
     */
    private static List<Contact> contacts(JSONObject response) throws JSONException {
        JSONArray array = response.getJSONArray("contacts");
        List<Contact> list = new ArrayList<Contact>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new Contact(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Shared by putMe and postProfileImage, whose answers carry the updated user under "user".
     */
    private final AbsApiController.ResultParser userParser = new AbsApiController.ResultParser() {
        @Override
        public Object parse(JSONObject response) throws JSONException {
            return RaveUserImpl.fromJSON(response.getJSONObject("user"));
        }
    };

    /**
     * Passes the answer through untouched, for calls whose result is just the server's reply.
     */
    private final AbsApiController.ResultParser responseParser = new AbsApiController.ResultParser() {
        @Override
        public Object parse(JSONObject response) {
            return response;
        }
    };

    /**
     * Replaces the whole cached contact list with the fetched one rather than merging.
     */
    private final AbsApiController.ResultParser contactsParser = new AbsApiController.ResultParser() {
        @Override
        public Object parse(JSONObject response) throws JSONException {
            List<Contact> list = contacts(response);
            getCache().saveContacts(list);
            return list;
        }
    };

    /**
     * Reads the whole file into memory and encodes it without line breaks (NO_WRAP), so it fits in
     * a single JSON string value.
     */
    private static String readBase64(String path) {
        try {
            return Base64.encodeToString(FileUtils.readFileToByteArray(new File(path)), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + path, e);
        }
    }

    public void getIdentities() {
        getIdentities(false);
    }

    public void getIdentitiesForApplication() {
        getIdentities(true);
    }

    private void getIdentities(boolean forApplication) {
        api().getIdentities(forApplication, callback, new AbsApiController.ResultParser() {
            @Override
            public Object parse(JSONObject response) throws JSONException {
                return strings(response.getJSONArray("identities"));
            }
        });
    }

    /**
     * Defaults: the app from General.ApplicationID, the current user excluded (false), and ten
     * users.
     */
    public void getRandomUsersForApplication() {
        getRandomUsersForApplication(RaveSettings.get(RaveSettings.General.ApplicationID));
    }

    public void getRandomUsersForApplication(String appId) {
        getRandomUsersForApplication(appId, false, 10);
    }

    public void getRandomUsersForApplication(String appId, boolean includeSelf, int count) {
        api().getRandomUsers(appId, includeSelf, count, callback, new AbsApiController.ResultParser() {
            @Override
            public Object parse(JSONObject response) throws JSONException {
                return users(response.getJSONArray("users"));
            }
        });
    }

    /**
     * JSONObject.putOpt drops null values, so only the fields the user has set are sent; for a
     * user with just a display name and email the body is {"user":{"display_name":..,"email":..}}.
     * The birthdate is converted to the server's date format only when present.
     */
    public void putMe(User user) {
        JSONObject body = new JSONObject();
        try {
            JSONObject fields = new JSONObject();
            fields.putOpt("display_name", user.getDisplayName());
            fields.putOpt("name", user.getName());
            fields.putOpt("email", user.getEmail());
            fields.putOpt("gender", user.getGender());
            fields.putOpt("birthdate", user.getBirthdate() == null ? null : RaveCoreSupport.toServerDate(user.getBirthdate()));
            body.put("user", fields);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        api().putMe(body, callback, userParser);
    }

    /**
     * Sends the file's bytes Base64-encoded under "image"; the answer is parsed as the updated
     * user.
     */
    public void postProfileImage(String path) {
        JSONObject body = new JSONObject();
        try {
            body.put("image", readBase64(path));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        api().postProfileImage(body, callback, userParser);
    }

    /**
     * The body always has "source", the enum constant's name in lower case. The values go, as a
     * JSON array, under the lower-cased name of field only when field is non-null. The raw answer
     * is published, and the contacts cache is left as it is.
     */
    public void postContacts(ContactsSource source, ContactsPostField field, List<String> values) {
        JSONObject body = new JSONObject();
        try {
            body.put("source", source.name().toLowerCase());
            if (field != null) {
                body.put(field.name().toLowerCase(), new JSONArray(values));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        api().postContacts(body, callback, responseParser);
    }

    /**
     * The id is removed from the cached contact list inside the parser, so the cache changes only
     * when the parser runs on an answer.
     */
    public void deleteContact(final String raveId) {
        api().deleteContact(raveId, callback, new AbsApiController.ResultParser() {
            @Override
            public Object parse(JSONObject response) {
                getCache().removeContact(raveId);
                return response;
            }
        });
    }

    /**
     * Passes a null source to getContacts.
     */
    public void getContacts() {
        getContacts(null);
    }

    public void getContacts(String source) {
        api().getContacts(source, null, callback, contactsParser);
    }

    /**
     * Uses the same contacts request, with a null source and this appId; the list is cached per
     * appId, replacing any earlier list for that app.
     */
    public void getFriendsForApplication(final String appId) {
        api().getContacts(null, appId, callback, new AbsApiController.ResultParser() {
            @Override
            public Object parse(JSONObject response) throws JSONException {
                List<Contact> list = contacts(response);
                getCache().saveFriends(appId, list);
                return list;
            }
        });
    }

    /**
     * Facebook contacts have their own element type and cache slot, which is replaced whole on
     * each fetch.
     */
    public void getFacebookContacts() {
        api().getFacebookContacts(callback, new AbsApiController.ResultParser() {
            @Override
            public Object parse(JSONObject response) throws JSONException {
                JSONArray array = response.getJSONArray("contacts");
                List<FacebookContact> list = new ArrayList<FacebookContact>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(new FacebookContact(array.getJSONObject(i)));
                }
                getCache().saveFacebookContacts(list);
                return list;
            }
        });
    }

    /**
     * Same request with no image: putOpt leaves "image" out of the body.
     */
    public void postFbBrag(String message) {
        postFacebookMessageWithImage(message, null);
    }

    public void postFacebookMessageWithImage(String message, String imagePath) {
        JSONObject body = new JSONObject();
        try {
            body.put("message", message);
            body.putOpt("image", imagePath == null ? null : readBase64(imagePath));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        api().postFacebookMessage(body, callback, responseParser);
    }
}
