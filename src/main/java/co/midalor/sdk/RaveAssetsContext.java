/*
 * Looks up localized strings from per-language JSON tables in the app's assets, trying the device
 * language first, then English. One shared instance caches each table after its first read. Table
 * loading is synchronized, so concurrent lookups never read the same file twice.
 */
package co.midalor.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Localized strings of the scene assets: one table a language,
 * assets/resources/default/Strings/&lt;language&gt;.json, English when the language has none,
 * the key itself when absent.
 */
public class RaveAssetsContext {
    private static final String STRINGS_PATH = "resources/default/Strings/%s.json";
    /**
     * Created by the first getInstance call; the synchronized getter keeps two threads from
     * building separate caches.
     */
    private static RaveAssetsContext sInstance;

    private final Map<String, JSONObject> mTables = new HashMap<String, JSONObject>();

    public static synchronized RaveAssetsContext getInstance() {
        if (sInstance == null) {
            sInstance = new RaveAssetsContext();
        }
        return sInstance;
    }

    public CharSequence getString(Context context, CharSequence key) {
        String name = key.toString();
        // For example, on a French device a key missing from the "fr" table falls back to the "en"
        // table, then to the key itself.
        for (String language : new String[] { Locale.getDefault().getLanguage(), "en" }) {
            JSONObject table = getTable(context, language);
            if (table != null && table.has(name)) {
                return table.optString(name);
            }
        }
        return name;
    }

    private synchronized JSONObject getTable(Context context, String language) {
        if (!mTables.containsKey(language)) {
            JSONObject table = null;
            try {
                InputStream in = context.getAssets().open(String.format(STRINGS_PATH, language));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                table = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                // no table for this language
            }
            // A missing or unreadable file is cached as null, so that language is never read
            // again. containsKey tells this null apart from a language not yet loaded.
            mTables.put(language, table);
        }
        return mTables.get(language);
    }
}
