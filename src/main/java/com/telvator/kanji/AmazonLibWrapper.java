package com.telvator.kanji;

import android.app.Activity;
import android.os.Bundle;

/**
 * Singleton that keeps the root activity. Only setEvent does real work; the lifecycle and
 * achievement hooks have empty bodies.
 */
public class AmazonLibWrapper {

    private static final String TAG = "MARIAGLORUM-AMZN";

    private static AmazonLibWrapper z_sharedInstance = null;   //< The singleton instance for this class

    private Activity rootController;

    /**
     * Shuts down and releases the singleton instance for this class
     */
    public static void destroy() {
        if (z_sharedInstance != null)
            z_sharedInstance.shutdown();
        // Cleared after shutdown so that the next initializeWithActivity builds a fresh instance.
        z_sharedInstance = null;
    }

    /**
     * Initializes the singleton instance of the wrapper
     * @param activity The root activity
     * @param savedInstanceState Saved bundle that might contain state information
     */
    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
        // Later calls are ignored while an instance exists, so the first activity passed stays the
        // root controller.
        if (z_sharedInstance == null) {
            z_sharedInstance = new AmazonLibWrapper();
            // Set before setup so that setup can already read getRootController.
            z_sharedInstance.rootController = activity;
            z_sharedInstance.setup(activity, savedInstanceState);
        }
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    public static void updateAchievementProgress(final String achievement_id, final int percentage_complete) {
    }

    /**
     * Queues an event on the root activity's surface view
     * @param runnable Pass in a Runnable object that will be called when the event is executed
     */
    public static void setEvent(Runnable runnable) {
        // The runnable is dropped silently before initialization. The root controller must be a
        // KanjiActivity, or the cast throws.
        if ((sharedInstance() != null) && (sharedInstance().getRootController() != null))
            ((KanjiActivity)sharedInstance().getRootController()).getSurfaceView().setEvent(runnable);
    }

    /**
     * Returns the singleton instance of the wrapper
     */
    public static AmazonLibWrapper sharedInstance() {
        return z_sharedInstance;
    }

    private void onPauseImpl() {
    }

    private void onResumeImpl() {
    }

    private void setup(Activity activity, Bundle savedInstanceState) {
    }

    private void updateAchievementProgressImpl(final String achievement_id, final int percentage_complete) {
    }

    public void shutdown() {
    }

    public Activity getRootController() {
        return rootController;
    }

    public void showAchievementsOverlay() {
    }
}
