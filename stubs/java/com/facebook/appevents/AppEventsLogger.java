// Stand-in for the Facebook Android SDK 4.x's AppEventsLogger (a sign-in service's SDK, not rebuilt):
// keeps the application ids that activated the app, in memory for tests to read; nothing is sent.
package com.facebook.appevents;

import android.content.Context;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> sActivations = Collections.synchronizedList(new ArrayList<String>());

    public static void activateApp(Context context) {
        sActivations.add(FacebookSdk.getApplicationId());
    }

    public static List<String> getActivations() {
        return sActivations;
    }
}
