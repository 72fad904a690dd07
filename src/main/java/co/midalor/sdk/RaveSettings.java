/*
 * A static key-value store for configuration. set keeps any object under a string key, and the
 * getters convert on read: to strings with String.valueOf, to booleans and integers by parsing,
 * and to lists from either a List or a comma-separated string. Every read and write of the shared
 * map locks the class. The nested classes only name the keys, and checkRequiredSettings fails when
 * the server URL is absent.
 */
package co.midalor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The login SDK's settings, filled from the manifest and the JSON configuration. Each constant's
 * value is its own full name, so configuration keys such as "RaveSettings.General.ServerURL" and
 * other keys (e.g. "BigFishSettings.General.NewsletterName") are read the same way.
 */
public class RaveSettings {
    /**
     * Values keep their stored type until read, so a List stays a List for getAsList.
     */
    private static final Map<String, Object> settings = new HashMap<String, Object>();

    public static class General {
        public static final String ServerURL = "RaveSettings.General.ServerURL";
        public static final String ApplicationID = "RaveSettings.General.ApplicationID";
        public static final String ThirdPartySource = "RaveSettings.General.ThirdPartySource";
        public static final String ContactsUpdateInterval = "RaveSettings.General.ContactsUpdateInterval";
        public static final String AutoSyncFriends = "RaveSettings.General.AutoSyncFriends";
        public static final String AutoGuestLogin = "RaveSettings.General.AutoGuestLogin";
        public static final String SceneServerHost = "RaveSettings.General.SceneServerHost";
    }

    public static class Facebook {
        public static final String ApplicationId = "RaveSettings.Facebook.ApplicationId";
        public static final String ReadPermissions = "RaveSettings.Facebook.ReadPermissions";
        public static final String AppEventsEnabled = "RaveSettings.Facebook.AppEventsEnabled";
        public static final String AppInviteURL = "RaveSettings.Facebook.AppInviteURL";
        public static final String AlwaysUseLiveContacts = "RaveSettings.Facebook.AlwaysUseLiveContacts";
    }

    public static class GooglePlus {
        public static final String ClientID = "RaveSettings.GooglePlus.ClientID";
    }

    public static class Android {
        public static final String SkipPermissionChecks = "RaveSettings.Android.SkipPermissionChecks";
    }

    public static synchronized void set(String key, Object value) {
        settings.put(key, value);
    }

    public static synchronized String get(String key) {
        Object value = settings.get(key);
        // Any non-null value becomes text; for example, an Integer 30 reads as "30".
        return value == null ? null : String.valueOf(value);
    }

    public static boolean getAsBoolean(String key) {
        // Only "true", in any letter case, gives true; absent or other text gives false.
        return Boolean.parseBoolean(get(key));
    }

    /** An absent value reads as 0. */
    public static int getAsInteger(String key) {
        String value = get(key);
        // Surrounding spaces are trimmed, so " 42 " gives 42; non-numeric text throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    /** A list value, or a comma separated string; null when absent. */
    public static synchronized List<String> getAsList(String key) {
        Object value = settings.get(key);
        if (value instanceof List) {
            List<String> list = new ArrayList<String>();
            for (Object item : (List<?>) value) {
                list.add(String.valueOf(item));
            }
            return list;
        }
        // Splits on commas and the spaces around them, so "email, user_friends" gives two items.
        return value == null ? null : Arrays.asList(String.valueOf(value).split("\\s*,\\s*"));
    }

    public static void checkRequiredSettings() throws RaveException {
        // Only the server URL is checked; other keys may stay absent.
        if (get(General.ServerURL) == null) {
            throw new RaveException("Missing required setting " + General.ServerURL);
        }
    }
}
