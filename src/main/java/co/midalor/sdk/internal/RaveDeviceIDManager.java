package co.midalor.sdk.internal;

import android.content.Context;

import java.util.UUID;

/**
 * A random id for this installation, made once and kept in preferences; guest logins send it.
 */
public class RaveDeviceIDManager {
    private static final String PREFS = "RaveDeviceIDManager";
    private static final String KEY = "DeviceId";
    private Context context;

    public RaveDeviceIDManager(Context context) {
        this.context = context;
    }

    public void init() {
        if (getDeviceId() == null) {
            context.getSharedPreferences(PREFS, 0).edit().putString(KEY, UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }

    public String getDeviceId() {
        return context.getSharedPreferences(PREFS, 0).getString(KEY, null);
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
