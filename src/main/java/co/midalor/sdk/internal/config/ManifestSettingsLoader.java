/*
 * Copies each manifest meta-data entry whose key starts with "RaveSettings." into RaveSettings,
 * keeping the full key and the Bundle's value.
 */
package co.midalor.sdk.internal.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import co.midalor.sdk.RaveSettings;

/**
 * Reads the application's manifest meta-data named "RaveSettings.*" into RaveSettings.
 */
public class ManifestSettingsLoader {
    private final Context context;

    public ManifestSettingsLoader(Context context) {
        this.context = context;
    }

    public void loadSettings() throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = info.metaData;
        // An application without meta-data gives a null Bundle, and then nothing is loaded.
        if (metaData == null) {
            return;
        }
        for (String key : metaData.keySet()) {
            // Other meta-data keys are ignored.
            if (key.startsWith("RaveSettings.")) {
                RaveSettings.set(key, metaData.get(key));
            }
        }
    }
}
