package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session with the login server: its token and the id of its user, kept in preferences so a
 * restart resumes it.
 */
public class RaveMetaUser {
    private static final String PREFS = "RaveMetaUser";
    private final SharedPreferences prefs;

    private RaveMetaUser(Context context) {
        prefs = context.getSharedPreferences(PREFS, 0);
    }

    /** The stored session, or null when there is none. */
    public static RaveMetaUser load(Context context) {
        RaveMetaUser metaUser = new RaveMetaUser(context);
        return metaUser.getSessionToken() == null ? null : metaUser;
    }

    public static RaveMetaUser create(Context context, String sessionToken) {
        RaveMetaUser metaUser = new RaveMetaUser(context);
        metaUser.prefs.edit().clear().putString("session", sessionToken).commit();
        return metaUser;
    }

    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, 0).edit().clear().commit();
    }

    public String getSessionToken() {
        return prefs.getString("session", null);
    }

    public String getRaveId() {
        return prefs.getString("raveId", null);
    }

    public void setRaveId(String raveId) {
        prefs.edit().putString("raveId", raveId).commit();
    }
}
