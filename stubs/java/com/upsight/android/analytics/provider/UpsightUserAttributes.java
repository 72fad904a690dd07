// Stand-in for the Upsight SDK's UpsightUserAttributes (not served by a registry): keeps the user
// attributes put, in memory for tests to read; nothing is sent anywhere.
package com.upsight.android.analytics.provider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpsightUserAttributes {
    private static final Map<String, Object> sAttributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    public static void put(UpsightSessionContext context, String key, String value) {
        sAttributes.put(key, value);
    }

    public static Map<String, Object> getAll() {
        return sAttributes;
    }
}
