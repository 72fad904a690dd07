// Stand-in for Crashlytics (not served by a registry): records what it is given (log lines,
// exceptions, custom keys, user id) in memory for tests to read; nothing is sent anywhere.
// Like the real kit, the static calls throw IllegalStateException before Fabric.with has started it.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {
    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    private final Map<String, Object> keys = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private volatile String userIdentifier;

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    private static Crashlytics started() {
        Crashlytics instance = getInstance();
        if (instance == null) {
            throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with(Context) first.");
        }
        return instance;
    }

    public static void log(String msg) {
        started().logs.add(msg);
    }

    public static void logException(Throwable throwable) {
        started().exceptions.add(throwable);
    }

    public static void setUserIdentifier(String identifier) {
        started().userIdentifier = identifier;
    }

    public static void setBool(String key, boolean value) {
        started().keys.put(key, value);
    }

    public static void setDouble(String key, double value) {
        started().keys.put(key, value);
    }

    public static void setFloat(String key, float value) {
        started().keys.put(key, value);
    }

    public static void setInt(String key, int value) {
        started().keys.put(key, value);
    }

    public static void setString(String key, String value) {
        started().keys.put(key, value);
    }

    public List<String> getLogs() {
        return logs;
    }

    public List<Throwable> getExceptions() {
        return exceptions;
    }

    public Map<String, Object> getKeys() {
        return keys;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }
}
