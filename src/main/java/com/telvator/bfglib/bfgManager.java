/*
 * Holds one shared manager instance in a static field and exposes static entry points that hand
 * Activity lifecycle events, deep-link launches and runnables to it. Most of these entry points do
 * nothing while no instance exists. initializeWithActivity must run first: its first call creates
 * and sets up the instance, and later calls only replace the root Activity. That root Activity
 * also serves as the base context; a separately stored working context is used only while no root
 * Activity is set. Pause and resume requests are counted, so registered delegates get one pause
 * call when the count leaves zero and one resume call when it returns to zero.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgThirdPartySDKUtils;
import com.upsight.android.googlepushservices.internal.PushBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract base whose static methods cast the shared instance to bfgManagerInternal to reach its
 * flags and underscore-prefixed methods, so any instance stored here must be of that type.
 */
public abstract class bfgManager {
    private static final String TAG = "bfgManager";

    public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";

    public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE"; // app just started for the first time
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED"; // app was paused in the background, without being killed; then just brought back into the foreground
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
    /**
     * Fallback context, returned by getWorkingContext only while no root Activity is available;
     * every initializeWithActivity call clears it.
     */
    protected static Context sWorkingContext = null;

    public static final int BFG_ACTIVITY_STATE_START = 0;
    public static final int BFG_ACTIVITY_STATE_CREATE = 1;
    public static final int BFG_ACTIVITY_STATE_RESUME = 2;
    public static final int BFG_ACTIVITY_STATE_PAUSE = 3;
    public static final int BFG_ACTIVITY_STATE_STOP = 4;

    /**
     * Null until the first initializeWithActivity call; within this class nothing else assigns it.
     */
    protected static bfgManager sSharedInstance;
    protected Activity mRootController;
    /**
     * Activities tracked by the manager; closeAllActivities finishes every key and then empties
     * the map.
     */
    protected ConcurrentHashMap<Activity, Integer> mNewActivityTable = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Integer, Boolean> mNoKeyboardClosingActivityTable = new ConcurrentHashMap<>();
    private List<bfgManagerPauseResumeDelegate> mPauseResumeDelegates = new ArrayList<>();
    /**
     * Number of pauseApp calls not yet matched by resumeApp; resumeApp never leaves it negative.
     */
    private int mPauseRequests = 0;

    public static bfgManager sharedInstance() { return sSharedInstance; }

    /**
     * Returns false before any instance exists, and otherwise the instance's own initialized flag,
     * which can still be false after creation.
     */
    public static boolean isInitialized() {
        if (sSharedInstance == null) {
            return false;
        }

        return ((bfgManagerInternal)sSharedInstance).mInitialized;
    }

    /**
     * Returns a boxed Boolean, but with no instance it returns false rather than null.
     */
    public static Boolean activitiesStateResumed() {
        bfgManagerInternal manager = (bfgManagerInternal)sSharedInstance;
        if (manager != null)
            return manager.mActivityStateResumed;
        return false;
    }

    public static boolean usingBFGBranding() {
        // Branding counts as in use only when display is enabled and the app is cold starting, so
        // a warm resume reports false even with branding enabled.
        return (sSharedInstance!=null) && ((bfgManagerInternal)sSharedInstance).mDisplayBranding && ((bfgManagerInternal)sSharedInstance).mIsColdStarting;
    }

    public static void useBFGBranding(boolean value) {
        // Ignored before initialization, so a choice made earlier is not remembered.
        if (sSharedInstance!=null)
            ((bfgManagerInternal)sSharedInstance).mDisplayBranding = value;
    }

    public static void showSoftKeyboard(Activity activity) {
        bfgKeyboardUtils.showSoftKeyboard(activity);
    }

    public static void hideSoftKeyboard(Activity activity) {
        bfgKeyboardUtils.hideSoftKeyboard(activity);
    }

    public static synchronized void initializeWithActivity(Activity parentViewController, Bundle bundle) {
        // The stored fallback is dropped on every call, so afterwards getWorkingContext returns
        // the new root Activity.
        sWorkingContext = null;
        if (sSharedInstance == null) {
            // Only one bfgManagerInternal instance is ever created
            sSharedInstance = new bfgManagerInternal();
            sSharedInstance.mRootController = parentViewController;
            ((bfgManagerInternal)sSharedInstance).setup(bundle);
        }
        else {
            // Later calls skip setup and only swap the root Activity, so a bundle passed again is
            // ignored.
            sSharedInstance.mRootController = parentViewController;
        }
    }

    public abstract void setParentViewController(Activity parentViewController);

    /**
     * The base context is the root Activity itself, or null before initialization.
     */
    public static Context getBaseContext() {
        return getParentViewController();
    }

    public static Activity getParentViewController() {
        bfgManager sharedInstance = sharedInstance();
        if ( sharedInstance != null )
            return sharedInstance.mRootController;
        return null;
    }

    static Context getWorkingContext()
    {
        Context base = getBaseContext();
        return base==null?sWorkingContext:base;
    }

    static void setWorkingContext(Context context)
    {
        // A context supplied while a root Activity exists is discarded, because the root Activity
        // would take precedence anyway.
        if ( getBaseContext() == null )
            sWorkingContext = context;
    }

    public abstract long currentPlaytime();

    public abstract boolean isWindowed();
    public abstract void setWindowed(boolean windowed);

    public abstract void setSessionEndEvent(String eventName);
    public abstract void setUserID(long userID);
    public abstract long userID();

    public abstract void sendMoreGamesClosedMessage();

    /**
     * The push-receiver removal below runs even without an instance, since it depends only on the
     * passed Activity.
     */
    public static void activityCreated(Activity activity) {
        bfgManagerInternal instance = (bfgManagerInternal)bfgManager.sharedInstance();
        if (instance != null) {
            instance._activityCreated(activity);
        }
        if (!bfgThirdPartySDKUtils.canInitializeUpsight(activity)) {
            // When Upsight should NOT be initialized, remove its push receiver from the manifest
            ComponentName componentName = new ComponentName(activity, PushBroadcastReceiver.class);
            bfgAppUtils.removeComponentFromManifest(activity, componentName);
        }
    }

    /**
     * Delegates are told to pause only when the count goes from zero to one; nested calls only
     * raise the count. Example: pause, pause, resume leaves the count at 1, so no resume is sent
     * yet.
     */
    public static void pauseApp() {
        if (sSharedInstance != null) {
            if (sSharedInstance.mPauseRequests == 0) {
                for (bfgManagerPauseResumeDelegate delegate : sSharedInstance.mPauseResumeDelegates) {
                    delegate.bfgManagerShouldPauseGame();
                }
            }
            sSharedInstance.mPauseRequests++;
        }
    }

    public static void resumeApp() {
        if (sSharedInstance != null) {
            sSharedInstance.mPauseRequests--;
            // An unmatched resumeApp drops the count from 0 to -1; the clamp resets it to 0, and
            // delegates still receive a resume call.
            if (sSharedInstance.mPauseRequests <= 0) {
                sSharedInstance.mPauseRequests = 0;
                for (bfgManagerPauseResumeDelegate delegate : sSharedInstance.mPauseResumeDelegates) {
                    delegate.bfgManagerShouldResumeGame();
                }
            }
        }
    }

    public static boolean isPaused() {
        return sSharedInstance != null && sSharedInstance.mPauseRequests > 0;
    }

    public static void addPauseResumeDelegate(bfgManagerPauseResumeDelegate delegate) {
        if (delegate != null) {
            // A delegate already registered is not added twice, and one added before
            // initialization is dropped rather than queued.
            if (sSharedInstance != null && !sSharedInstance.mPauseResumeDelegates.contains(delegate)) {
                sSharedInstance.mPauseResumeDelegates.add(delegate);
            }
        }
        else {
            bfgLog.e(TAG, "PauseResumeDelegate is null.");
        }
    }

    public static void removePauseResumeDelegate(bfgManagerPauseResumeDelegate delegate) {
        // The same null-delegate message is logged when the instance is missing, even if the
        // delegate itself is non-null.
        if (sSharedInstance != null && delegate != null) {
            sSharedInstance.mPauseResumeDelegates.remove(delegate);
        }
        else {
            bfgLog.e(TAG, "PauseResumeDelegate is null.");
        }
    }

    /**
     * These lifecycle forwarders do nothing before initialization, so events from earlier are lost
     * rather than replayed later.
     */
    public static void start(Activity activity) {
        bfgManagerInternal instance = (bfgManagerInternal)sharedInstance();
        if (instance != null) {
            instance._start(activity);
        }
    }

    public static void resume(Activity activity) {
        bfgManagerInternal instance = (bfgManagerInternal)sharedInstance();
        if (instance != null) {
            instance._resume(activity);
        }
    }

    public static void pause(Activity activity) {
        bfgManagerInternal instance = (bfgManagerInternal)sharedInstance();
        if (instance != null) {
            instance._pause(activity);
        }
    }

    public static void stop(Activity activity) {
        bfgManagerInternal instance = (bfgManagerInternal)sharedInstance();
        if (instance != null) {
            instance._stop(activity);
        }
    }

    public static void activityStarted(String activityName) {
        bfgManagerInternal instance = (bfgManagerInternal)sharedInstance();
        if (instance != null) {
            instance._activityStarted(activityName);
        }

    }
    public static void activityFinished(String activityName){
        bfgManagerInternal instance = (bfgManagerInternal)sharedInstance();
        if (instance != null) {
            instance._activityFinished(activityName);
        }
    }
    public static void activityFinished(Activity activity){
        bfgManagerInternal instance = (bfgManagerInternal)sharedInstance();
        if (instance != null) {
            instance._activityFinished(activity);
        }
    }

    public static void closeAllActivities() {
        bfgManager instance = bfgManager.sharedInstance();
        if (instance != null) {
            //Close all activities controlled by bfgManager
            Activity[] keepTrackedActivitiesArray = instance.mNewActivityTable.keySet().toArray(new Activity[0]);
            for (Activity activityToClose : keepTrackedActivitiesArray) {
                try {
                    activityToClose.finish();
                } catch (Exception exception) {
                    bfgLog.e(TAG, "Error while attempting to close all activities.", exception);
                }
            }
            // The table is emptied even for activities whose finish threw.
            instance.mNewActivityTable.clear();
        }
    }

    /**
     * Remove a duplicate activity from this manager's mNewActivityTable.
     *
     * @param duplicateActivity
     */
    public static boolean removeDuplicateActivity(Activity duplicateActivity) {
        boolean success = false;
        bfgManagerInternal instance = (bfgManagerInternal) sharedInstance();
        if (instance != null) {
            // Returns false when no instance exists; otherwise it returns the internal method's
            // result.
            success = instance.removeDuplicateActivityInternal(duplicateActivity);
        }
        return success;
    }

    public abstract void showWebBrowser(String uri);

    /**
     * Converts "market" and "amzn" deep links into web store links; any other URI is returned unchanged.
     */
    public static String transformDeepLinkToRetailLink(Uri deepLinks) {
        // The URI must carry a scheme, because the scheme is compared with equals below.
        String deepLinkUriStr = deepLinks.toString();
        String deepLinkEncodedQuery = deepLinks.getEncodedQuery();
        String deepLinkScheme = deepLinks.getScheme();

        String retailLink = null;
        String deepLinkHost = null;

        if (deepLinkScheme.equals("market")) {
            deepLinkHost = deepLinks.getHost();
            if (deepLinkHost.contains("details")) {
                retailLink = "http://play.google.com/store/apps/details?" + deepLinkEncodedQuery;
            } else if (deepLinks.getPath().contains("collection")) {
                List<String> linkSegments =  deepLinks.getPathSegments();
                retailLink = "http://play.google.com/store/apps/collection/" + linkSegments.get(linkSegments.size()-1);
            } else {
                retailLink = "http://play.google.com/store/search?" + deepLinkEncodedQuery;
            }

        } else if (deepLinkScheme.equals("amzn")) {
            retailLink = "http://www.amazon.com/gp/mas/dl/android?" + deepLinkEncodedQuery;
        } else {
            // Any other scheme, including http, is returned as the complete original string.
            retailLink = deepLinkUriStr;
        }

        return retailLink;
    }
    public abstract boolean navigateToURL(String urlToNavigateTo);
    public abstract boolean isColdStarting();

    public abstract void showView(Class<?> activityClass);
    public abstract void showView(Class<?> activityClass, @Nullable Bundle data);
    public abstract void showAlert(boolean alertEnabled);
    public abstract void showMoreGames();
    public abstract void showTerms();
    public abstract void showPrivacy();
    public abstract void showSupport();
    public abstract boolean startBranding();

    public abstract boolean checkForInternetConnection(boolean bOnlyToastOnInternetFailure);

    public static void startActivityWithDataUri(Uri deepLink) throws ActivityNotFoundException
    {
        // Before initialization nothing is launched and no exception is thrown.
        if (sSharedInstance != null) {
            ((bfgManagerInternal)sSharedInstance)._startActivityWithDataUri(deepLink);
        }
    }

    /**
     * Like post and postDelayed below, this drops the runnable when no instance exists yet instead
     * of queuing it.
     */
    public static void postRunnable(final Runnable runnable) {
        bfgManagerInternal instance = (bfgManagerInternal)sharedInstance();
        if (instance != null) {
            instance._postRunnable(runnable);
        }
    }

    public static void post(final Runnable runnable) {
        bfgManagerInternal instance = (bfgManagerInternal)sharedInstance();
        if (instance != null) {
            instance._post(runnable);
        }
    }

    public static void postDelayed(final Runnable runnable, final int delayMills) {
        bfgManagerInternal instance = (bfgManagerInternal)sharedInstance();
        if (instance != null) {
            instance._postDelayed(runnable, delayMills);
        }
    }

    public abstract Activity getTopMostViewController();
}
