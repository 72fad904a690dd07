/*
 * Builds a contact from a login server contact, a Facebook contact or one source id. Its profile
 * JSON is wrapped in a RaveJSONBackedUser. Alongside it goes a map from source name to the
 * contact's id in that source. Null ids are left out, so a source appears in the map only when an
 * id was found.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveContactImpl implements RaveContact {
    /**
     * Keyed by source name ("Facebook", "Google+" or the source passed in) and holds only non-null
     * ids.
     */
    private final Map<String, String> externalIds = new HashMap<String, String>();
    private final RaveUser user;

    /** A login server contact; its Facebook and Google+ ids become external ids. */
    public RaveContactImpl(Contact contact) {
        user = new RaveJSONBackedUser(contact.user);
        putId("Facebook", contact.user.optString("fb_uid", null));
        putId("Google+", contact.user.optString("gplus_uid", null));
    }

    public RaveContactImpl(FacebookContact contact) {
        // Delegates with source "Facebook", so only the display name and picture of the data are
        // kept in the user.
        this("Facebook", contact.data.optString("fb_uid", null), contact.data.optString("display_name", null),
                contact.data.optString("profile_image_url", null));
    }

    /** A contact known by its id in one source, e.g. a Facebook friend. */
    public RaveContactImpl(String source, String externalId, String displayName, String pictureUrl) {
        JSONObject data = new JSONObject();
        try {
            // putOpt skips null values, so a missing name or picture leaves that key absent from
            // the user's JSON.
            data.putOpt("display_name", displayName);
            data.putOpt("profile_image_url", pictureUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        user = new RaveJSONBackedUser(data);
        putId(source, externalId);
    }

    private void putId(String source, String id) {
        if (id != null) {
            externalIds.put(source, id);
        }
    }

    @Override
    public Map<String, String> getExternalIds() {
        // Returns the field itself, so a caller's changes to the map show in this contact.
        return externalIds;
    }

    @Override
    public RaveUser getUser() {
        return user;
    }
}
