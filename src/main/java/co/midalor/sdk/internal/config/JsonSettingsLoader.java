/*
 * Parses the whole stream as one JSON object and stores each top-level key in RaveSettings under
 * the same name; a null stream loads nothing.
 */
package co.midalor.sdk.internal.config;

import android.content.Context;

import co.midalor.sdk.RaveSettings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the JSON configuration (an object of setting keys) into RaveSettings; arrays become lists.
 */
public class JsonSettingsLoader {
    private final InputStream stream;

    public JsonSettingsLoader(Context context, InputStream stream) {
        this.stream = stream;
    }

    public void loadSettings() throws Exception {
        if (stream == null) {
            return;
        }
        JSONObject config = new JSONObject(IOUtils.toString(stream, "UTF-8"));
        for (Iterator<String> keys = config.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = config.get(key);
            // Arrays become lists only one level deep: [1, [2]] is stored as a list holding 1 and
            // a JSONArray. Nested objects are stored as JSONObjects.
            if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<Object>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).get(i));
                }
                value = list;
            }
            // JSON null is stored as Java null.
            RaveSettings.set(key, value == JSONObject.NULL ? null : value);
        }
    }
}
