/*
 * Stores each plugin's values in the "RavePluginData" preferences file, naming each entry by
 * joining the plugin name and key with a dot. Tokens sit under "token." plus their token key.
 * migrateFromV2 moves a token from the default preferences into that scheme. Every write commits
 * synchronously.
 */
package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Per-plugin data (tokens, friend sync state) in one preferences file, keyed "plugin.key".
 */
public class RavePluginPersistence {
    private final Context context;

    public RavePluginPersistence(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        // Fetched on each call rather than held; mode 0 keeps the file private to the app.
        return context.getSharedPreferences("RavePluginData", 0);
    }

    private static String key(String plugin, String key) {
        return plugin + "." + key;
    }

    public void clearPluginData(String plugin) {
        SharedPreferences.Editor editor = prefs().edit();
        // All keys are read first and removed through one editor, so a single commit drops them
        // all; for example, plugin "fb" matches "fb.token.x" but not "fbx.token".
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(plugin + ".")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public boolean containsPluginData(String plugin, String key) {
        return prefs().contains(key(plugin, key));
    }

    public boolean getPluginDataBoolean(String plugin, String key, boolean defaultValue) {
        return prefs().getBoolean(key(plugin, key), defaultValue);
    }

    public long getPluginDataLong(String plugin, String key, long defaultValue) {
        return prefs().getLong(key(plugin, key), defaultValue);
    }

    public void savePluginData(String plugin, String key, boolean value) {
        prefs().edit().putBoolean(key(plugin, key), value).commit();
    }

    public void savePluginData(String plugin, String key, long value) {
        prefs().edit().putLong(key(plugin, key), value).commit();
    }

    /** A token of the older storage (default preferences under the token key) moves here. */
    public void migrateFromV2(String plugin, String tokenKey) {
        SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(context);
        String token = old.getString(tokenKey, null);
        if (token != null) {
            cacheToken(plugin, tokenKey, token);
            // The token is copied before it is removed, and only when non-null, so a repeat call
            // finds nothing and keeps the migrated copy.
            old.edit().remove(tokenKey).commit();
        }
    }

    public void cacheToken(String plugin, String tokenKey, String value) {
        // For example, token key "access" of plugin "fb" is stored as "fb.token.access".
        prefs().edit().putString(key(plugin, "token." + tokenKey), value).commit();
    }

    public String getCachedToken(String plugin, String tokenKey) {
        return prefs().getString(key(plugin, "token." + tokenKey), null);
    }
}
