package co.midalor.sdk.internal.net.action.v2.me.pojo;

import org.json.JSONObject;

/**
 * A Facebook friend as the login server lists it: fb_uid, display_name, profile_image_url.
 */
public class FacebookContact {
    public final JSONObject data;

    public FacebookContact(JSONObject data) {
        this.data = data;
    }
}
