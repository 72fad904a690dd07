// Stand-in for Fabric (not served by a registry): with() keeps the kits it is given, so
// Crashlytics.getInstance() finds its kit; the first call starts them, later ones are ignored.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric sInstance;
    private final List<Kit> kits;

    private Fabric(Kit[] kits) {
        this.kits = Arrays.asList(kits);
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(kits);
        }
        return sInstance;
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (sInstance != null) {
            for (Kit kit : sInstance.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }
}
