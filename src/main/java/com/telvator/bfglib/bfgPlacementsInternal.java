/*
 * Sends placement names to every registered PlacementProvider, holding them back while a
 * suppression counter is above zero or the app is in the background. initialize creates the
 * provider list, suppresses placements until a Rave ID arrives, and subscribes to the resume
 * notifications. registerProvider, logPlacement and the lifecycle methods use that list, so
 * initialize must run first. onPause and onResume track whether a non-interstitial activity is in
 * the foreground and forward to enabled providers. On resume they also replay work put off while
 * paused: a pending game_launched or game_resumed log, and the placements queued by
 * deferPlacement.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.text.TextUtils;

import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bfgPlacementsInternal extends bfgPlacements {
    private static final String TAG = "bfgPlacementsInternal";

    /**
     * Maps a placement name to the providers waiting to log it once suppression lifts; each list
     * holds a given provider at most once.
     */
    private Map<String, List<PlacementProvider>> mDeferredPlacements;
    private List<PlacementProvider> mProviders;
    /**
     * Nesting counter: each setSuppressPlacement(true) adds one and each (false) subtracts one,
     * floored at zero; placements count as suppressed while it is above zero.
     */
    private int mSuppressed = 0;
    /**
     * True while a non-interstitial activity is resumed; interstitial activities are ignored, so
     * showing an interstitial does not count as leaving the app.
     */
    private boolean mResumed;

    //  Once we have a currBFGUDID, the game has already been launched in this session.
    private String mCurrBFGUDID;
    /**
     * Set when suppression lifts while paused, so the next onResume does the flush.
     */
    private boolean mFlushDeferredOnResume;
    /**
     * Set when a resume notification arrives while paused, so the next onResume logs the game
     * event.
     */
    private boolean mLogGameOnResume;

    private bfgPlacementsInternal () {
        mDeferredPlacements = new HashMap<String, List<PlacementProvider>>();
    }

    /**
     * Target of both notifications registered in initialize; logs at once if already in the
     * foreground, otherwise leaves it to onResume.
     */
    public void notification_app_resume(NSNotification note)
    {
        if(!mResumed){
            mLogGameOnResume = true;
        } else {
            logGameResume();
        }
    }


    /**
     * The first call that finds a UDID logs game_launched and remembers the UDID; every later call
     * logs game_resumed. If the UDID is still null on the first call, game_resumed is logged and
     * the next call with a UDID logs game_launched.
     */
    private void logGameResume()
    {
        mLogGameOnResume = false;

        String udid = bfgUtils.bfgUDID();
        String placement = "game_resumed";
        bfgManager.getBaseContext();
        if (mCurrBFGUDID == null && udid != null) {
            mCurrBFGUDID = udid;
            placement = "game_launched";
        }
        logPlacement(placement);
    }

    public static bfgPlacementsInternal sSharedInstance = new bfgPlacementsInternal();

    private static final boolean sDefaultDebugMode = false;
    public static boolean getDebugMode()
    {
        boolean debug = (Boolean)bfgSettings.get("placementDebugMode", sDefaultDebugMode);

        // Debug mode is always reported as off.
        debug = false;

        return debug;
    }

    public static synchronized boolean getSuppressPlacement()
    {
        return (sSharedInstance.mSuppressed > 0);
    }

    @Override
    public synchronized void setSuppressPlacement(boolean suppress) {
        boolean prevSuppressed = getSuppressPlacement();
        // Example: counter 1 and suppress(false) gives 0, so the flush runs; counter 0 and
        // suppress(false) gives max(-1, 0) = 0, so an extra release cannot push later suppress
        // calls below one.
        mSuppressed = Math.max(mSuppressed + (suppress ? 1 : -1), 0);
        // Only the change from suppressed to unsuppressed triggers a flush, so nested releases
        // that leave the counter above zero do nothing.
        if (prevSuppressed && !getSuppressPlacement()) {
            if (mResumed) {
                flushDeferred();
            } else {
                mFlushDeferredOnResume = true;
            }
        }
    }

    /**
     * Queues the provider under the placement; a provider already queued for that name (by equals)
     * is not added twice.
     */
    public static void deferPlacement(String placement, PlacementProvider provider)
    {
        List<PlacementProvider> providers = sSharedInstance.mDeferredPlacements.get(placement);
        if (providers == null) {
            providers = new ArrayList<PlacementProvider>();
            sSharedInstance.mDeferredPlacements.put(placement, providers);
        }
        if (!providers.contains(provider)) {
            providers.add(provider);
        }
    }

    private void flushDeferred()
    {
        mFlushDeferredOnResume = false;
        // Copies the map and clears it before calling providers, so a provider that defers again
        // inside logPlacement adds to the empty map instead of changing the one being iterated.
        Map<String, List<PlacementProvider>> deferredPlacements = new HashMap<String, List<PlacementProvider>>(sSharedInstance.mDeferredPlacements);
        sSharedInstance.mDeferredPlacements.clear();
        for (Map.Entry<String, List<PlacementProvider>> entry : deferredPlacements.entrySet()) {
            for (PlacementProvider provider : entry.getValue()) {
                // Deferred placements go back only to the provider that deferred them, and unlike
                // logPlacement this does not check isEnabled.
                provider.logPlacement(entry.getKey());
            }
        }
    }

    public static synchronized void initialize()
    {
        sSharedInstance.mProviders = new ArrayList<PlacementProvider>();

        bfgInterstitialManager.initialize();
        bfgPHPlacement.initialize();

        // Suppression starts here and is released in the Rave ID callback below, so placements
        // deferred before the ID arrives wait until it does.
        sSharedInstance.setSuppressPlacement(true);
        bfgRaveInternal.sharedInstance().waitForRaveId(new bfgRaveInternal.RaveIdListener() {
            @Override
            public void onComplete(String raveGameId) {
                sSharedInstance.setSuppressPlacement(false);
            }
        });

        NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "notification_app_resume", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "notification_app_resume", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
    }

    /**
     * True if any registered provider, enabled or not, reports it is presenting.
     */
    public static boolean isPresentingPlacement()
    {
        for (PlacementProvider provider : sSharedInstance.mProviders) {
            if (provider.isPresenting()) {
                return true;
            }
        }
        return false;
    }

    public static void onPause(Activity activity)
    {
        // Acts only on the first pause after a resume; pauses of the interstitial activity are
        // ignored.
        if (!(activity instanceof bfgInterstitialActivity) && sSharedInstance.mResumed) {
            sSharedInstance.mResumed = false;
            for (PlacementProvider provider : sSharedInstance.mProviders) {
                if (provider.isEnabled()) {
                    provider.onPause();
                }
            }
        }
    }

    public static void onResume(Activity activity)
    {
        // Repeated resumes without a pause in between, and interstitial resumes, do nothing.
        if (activity instanceof bfgInterstitialActivity || sSharedInstance.mResumed) {
            return;
        }
        sSharedInstance.mResumed = true;
        for (PlacementProvider provider : sSharedInstance.mProviders) {
            if (provider.isEnabled()) {
                provider.onResume(activity);
            }
        }

        // Providers are resumed first, then the pending game event is logged, then deferred
        // placements are flushed.
        if (sSharedInstance.mLogGameOnResume) {
            sSharedInstance.logGameResume();
        }
        if (sSharedInstance.mFlushDeferredOnResume) {
            sSharedInstance.flushDeferred();
        }
    }

    public static void registerProvider(PlacementProvider provider)
    {
        sSharedInstance.mProviders.add(provider);
    }

    @Override
    public void logPlacement(String placement) {
        // Null or empty names are rejected with an error log.
        if (TextUtils.isEmpty(placement)) {
            bfgLog.e(TAG, "Attempt to log empty placement");
            return;
        }

        // Only enabled providers receive live placements.
        for (PlacementProvider provider : mProviders) {
            if (provider.isEnabled()) {
                provider.logPlacement(placement);
            }
        }
    }

    /**
     * PlacementProvider is the interface for other placement modules to hook into.
     */
    public interface PlacementProvider {

        /**
         * logPlacement is responsible for logging the given placement.
         * @param placement to log
         */
        void logPlacement(String placement);

        /**
         * Placements and lifecycle events are only forwarded to enabled providers.
         * @return whether it's enabled or not
         */
        boolean isEnabled();


        /**
         * Method that checks whether a placement being logged through this provider is still
         * presenting.
         *
         * @return whether a placement being logged through this provider is still presenting
         */
        boolean isPresenting();

        /**
         * onResume is used to notify the PlacementProvider when the app resumes.
         *
         * @param activity which was just resumed
         */
        void onResume(Activity activity);

        /**
         * onPause is used to notify the PlacementProvider when the app is paused.
         */
        void onPause();
    }

}
