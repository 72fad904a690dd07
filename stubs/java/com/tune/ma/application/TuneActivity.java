// Stand-in for the Tune SDK's TuneActivity session hooks (not served by a registry): keeps the
// lifecycle calls it is given ("onStart <activity class>", ...) in memory for tests to read.
package com.tune.ma.application;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TuneActivity {
    private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    public static void onStart(Activity activity) {
        sCalls.add("onStart " + activity.getClass().getName());
    }

    public static void onResume(Activity activity) {
        sCalls.add("onResume " + activity.getClass().getName());
    }

    public static void onStop(Activity activity) {
        sCalls.add("onStop " + activity.getClass().getName());
    }

    public static List<String> getCalls() {
        return sCalls;
    }
}
