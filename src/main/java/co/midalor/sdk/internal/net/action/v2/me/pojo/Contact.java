package co.midalor.sdk.internal.net.action.v2.me.pojo;

import org.json.JSONObject;

/**
 * A contact as the login server lists it: {"source", "user": {uuid, display_name, fb_uid ...}}.
 */
public class Contact {
    public final JSONObject user;

    public Contact(JSONObject data) {
        JSONObject user = data.optJSONObject("user");
        this.user = user == null ? new JSONObject() : user;
    }

    public String getRaveId() {
        return user.optString("uuid", null);
    }
}
