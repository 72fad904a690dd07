// Stand-in for the Facebook Android SDK 4.x's FacebookSdk (a sign-in service's SDK, not rebuilt):
// keeps the application id and logging behaviours; initialising needs nothing from a server, so it
// completes at once and calls the callback.
package com.facebook;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {
    private static volatile String sApplicationId;
    private static volatile Context sApplicationContext;
    private static volatile boolean sInitialized;
    private static final Set<LoggingBehavior> sLoggingBehaviors = new HashSet<LoggingBehavior>();

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context applicationContext, InitializeCallback callback) {
        sApplicationContext = applicationContext;
        sInitialized = true;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (sLoggingBehaviors) {
            sLoggingBehaviors.add(behavior);
        }
    }
}
