/*
 * Bridges the game's native code and the bfglib SDK on Android through one static singleton that
 * holds the launching Activity and an in-app purchase controller. initializeWithActivity must run
 * first: it stores the Activity, loads string files, builds the purchase controller and subscribes
 * to SDK notifications. Most static entry points then hand their SDK or reporting calls to
 * safeRunOnUiThread, which drops them until an instance with an Activity exists. SDK notifications
 * come back through the notification_* methods, which queue a call to the native
 * onBfgSdkMethodResponse on the activity's surface view. Activity lifecycle and activity results
 * are forwarded to the purchase controller, and destroy clears the singleton.
 */
package com.telvator.kanji;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class BfgLibWrapper {

    /**
     * Method codes passed as the newSlotId argument of onBfgSdkMethodResponse. In this class only
     * the dashboard and rate-menu codes are sent, from the notification handlers.
     */
    public static final int METHOD_SDK_BFG_ANDROID_GDN_SHOW_DASHBOARD          = 2000;
    public static final int METHOD_SDK_BFG_ANDROID_GDN_SHOW_SPLASH_NEWSLETTER  = 2008;
    public static final int METHOD_SDK_BFG_ANDROID_GDN_SHOW_RATE_MENU          = 2010;
    public static final int METHOD_SDK_BFG_ANDROID_GDN_SHOW_RATE_DIRECT        = 2011;
    public static final int METHOD_SDK_BFG_ANDROID_GDN_SHOW_RATE_FEEDBACK      = 2012;
    public static final int METHOD_SDK_BFG_ANDROID_GDN_PURCHASE                = 2016;
    public static final int METHOD_SDK_BFG_ANDROID_GDN_RESTORE_PURCHASE        = 2017;

    /**
     * Values passed as the data argument with the dashboard method code. notification_cold_start
     * sends COLD_START and notification_main_menu sends MAIN_MENU.
     */
    public static final int SHOW_DASHBOARD_COLD_START                          = 1;
    public static final int SHOW_DASHBOARD_WARM_START                          = 2;
    public static final int SHOW_DASHBOARD_MAIN_MENU                           = 3;

    private static final String TAG = "MARIAGLORUM";

    /**
     * The single shared instance. It is set by the first initializeWithActivity and reset to null
     * by destroy; every static forwarder checks it or reaches it through sharedInstance().
     */
    private static BfgLibWrapper z_sharedInstance = null;
    /**
     * Activity given to the first initializeWithActivity call. It is used for UI-thread posting,
     * dialogs, rating screens and the share chooser.
     */
    private Activity rootController;
    /**
     * Created in setup before its initialize call, so it stays non-null even when initialize or
     * getInfo throws. It is null only if its constructor failed or setup never ran.
     */
    private BfgLibPurchaseWrapper purchaseController;

    /**
     * Same check without the store-specific message in the offline alert.
     */
    public static boolean bfgManagerCheckForInternetConnection() {
        return bfgManagerCheckForInternetConnection(false);
    }

    /**
     * Returns true when reachability reports a connection. Otherwise it posts the offline alert to
     * the UI thread and returns false, so callers such as showMoreGames skip their SDK call and
     * the user sees the alert instead.
     */
    public static boolean bfgManagerCheckForInternetConnection(final boolean showStore) {
        try {
            if (checkForInternetConnection()) {
                return true;
            }
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // showStore selects the store-specific offline message instead of the generic
                    // one.
                    showOfflineAlert(showStore);
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.bfgManagerCheckForInternetConnection(boolean) error: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * True until ratingShowDirect or ratingShowFeedback stores the mgl_rating_shown setting.
     * ratingShowMenu leaves it unset, so showing the menu alone does not block later rating
     * prompts.
     */
    public static boolean canShowRate() {
        return (bfgSettings.getBoolean("mgl_rating_shown", false) == false);
    }

    /**
     * Counts only a reachability result of 0 as offline. If the reachability call throws, the
     * result stays true, so connectivity is treated as present.
     */
    public static boolean checkForInternetConnection() {
        boolean result = true;
        try {
            if (bfgReachability.reachabilityForInternetConnection() == 0) {
                result = false;
            }
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.checkForInternetConnection error: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Releases the purchase controller and observer registrations, then drops the singleton. A
     * later initializeWithActivity builds a fresh instance and runs setup again.
     */
    public static void destroy() {
        if (z_sharedInstance != null) {
            z_sharedInstance.handleDestroy();
        }
        z_sharedInstance = null;
    }

    /**
     * Returns false when the splash SDK call throws, the same value as when no newsletter was
     * sent.
     */
    public static boolean getSplashNewsletterSent() {
        boolean result = false;
        try {
            result = bfgSplash.getNewsletterSent();
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.getNewsletterSent error: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Undoes what setup created. The purchase controller is destroyed inside its own try block, so
     * a failure there still lets the notification observers registered in setup be removed.
     */
    private void handleDestroy() {
        try {
            if (purchaseController != null) {
                purchaseController.destroy();
            }
        } catch (Exception e) {
            Log.v(TAG, "Unable to destroy IAP controller", e);
        }
        NSNotificationCenter defaultCenter = NSNotificationCenter.defaultCenter();
        if (defaultCenter != null) {
            defaultCenter.removeObserver(this);
        }
    }

    /**
     * Returns the purchase controller's verdict on whether it consumed the activity result. It
     * returns false when there is no controller or when the call throws.
     */
    private boolean handleHandleResult(int requestCode, int resultCode, Intent data) {
        try {
            if (purchaseController != null) {
                return purchaseController.handleResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Log.v(TAG, "Unable to handleResult IAP controller", e);
        }
        return false;
    }

    private void handlePause() {
        try {
            if (purchaseController != null) {
                purchaseController.pause();
            }
        } catch (Exception e) {
            Log.v(TAG, "Unable to pause IAP controller", e);
        }
    }

    /**
     * Intended to be called from the Activity's result callback. It returns false before
     * initialization or after destroy, letting the caller handle the result itself.
     */
    public static boolean handleResult(int requestCode, int resultCode, Intent data) {
        if (z_sharedInstance != null) {
            return z_sharedInstance.handleHandleResult(requestCode, resultCode, data);
        }
        return false;
    }

    private void handleResume() {
        try {
            if (purchaseController != null) {
                purchaseController.resume();
            }
        } catch (Exception e) {
            Log.v(TAG, "Unable to resume IAP controller", e);
        }
    }

    private void handleStart() {
        try {
            if (purchaseController != null) {
                purchaseController.start();
            }
        } catch (Exception e) {
            Log.v(TAG, "Unable to start IAP controller", e);
        }
    }

    /**
     * Only the first call creates the instance and runs setup. Later calls keep the original
     * Activity and do nothing, even if they pass a new Activity. The singleton is assigned before
     * setup runs, so anything setup triggers can already reach sharedInstance().
     */
    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
        BfgLibWrapper tempController = null;

        if (z_sharedInstance == null) {
            z_sharedInstance = new BfgLibWrapper();
            z_sharedInstance.rootController = activity;
            tempController = z_sharedInstance;
        }

        if (tempController != null) {
            tempController.setup(activity, savedInstanceState);
        }
    }

    /**
     * The logging methods below share one pattern: the SDK and MgReporting calls run inside
     * safeRunOnUiThread, so they are dropped silently before initialization. Any exception thrown
     * while the call runs is logged by that wrapper rather than propagated.
     */
    public static void logAchievementEarned(final String achievementId) {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logAchievementEarned(achievementId);
                    // This call also sends the same achievement to MgReporting as an event with an
                    // achievementId parameter.
                    MgReporting.reportEvent("AchievementEarned", "achievementId", achievementId);
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logAchievementEarned error: " + e.getMessage(), e);
        }
    }

    public static void logCustomPlacement(final String placementId) {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logCustomPlacement(placementId);
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logCustomPlacement error: " + e.getMessage(), e);
        }
    }

    /**
     * Goes only to MgReporting; the bfgGameReporting SDK is not called here.
     */
    public static void logEvent(final String eventId) {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MgReporting.reportEvent(eventId);
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logEvent error: " + e.getMessage(), e);
        }
    }

    public static void logGameCompleted() {
        try {
            Log.v(TAG, "logGameCompleted");
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logGameCompleted();
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logGameCompleted error: " + e.getMessage(), e);
        }
    }

    public static void logGameHintRequested() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logGameHintRequested();
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logGameHintRequested error: " + e.getMessage(), e);
        }
    }

    public static void logIAPButtonTapped(final int buttonId) {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logIAPButtonTapped(buttonId);
                    // MgReporting parameters are strings, so the numeric button id is converted,
                    // for example 7 becomes "7".
                    MgReporting.reportEvent("IAPButtonTapped", "buttonId", Integer.toString(buttonId));
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logIAPButtonTapped error: " + e.getMessage(), e);
        }
    }
    
    public static void logLevelFinished(final String levelId) {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logLevelFinished(levelId);
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logLevelFinished error: " + e.getMessage(), e);
        }
    }

    public static void logLevelStart(final String levelId) {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logLevelStart(levelId);
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logLevelStart error: " + e.getMessage(), e);
        }
    }
    
    public static void logMainMenuShown() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logMainMenuShown();
                    MgReporting.reportEvent("MainMenuShown");
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logMainMenuShown error: " + e.getMessage(), e);
        }
    }
    
    public static void logMiniGameFinished(final String minigameId) {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logMiniGameFinished(minigameId);
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logMiniGameFinished error: " + e.getMessage(), e);
        }
    }

    public static void logMiniGameSkipped(final String minigameId) {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logMiniGameSkipped(minigameId);
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logMiniGameSkipped error: " + e.getMessage(), e);
        }
    }
    
    public static void logMiniGameStart(final String minigameId) {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logMiniGameStart(minigameId);
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logMiniGameStart error: " + e.getMessage(), e);
        }
    }

    public static void logOptionsShown() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logOptionsShown();
                    MgReporting.reportEvent("OptionsShown");
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logOptionsShown error: " + e.getMessage(), e);
        }
    }

    public static void logPurchaseMainMenuClosed() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
                    MgReporting.reportEvent("PurchaseMainMenuClosed");
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logPurchaseMainMenuClosed error: " + e.getMessage(), e);
        }
    }

    public static void logPurchaseMainMenuShown() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
                    MgReporting.reportEvent("PurchaseMainMenuShown");
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logPurchaseMainMenuShown error: " + e.getMessage(), e);
        }
    }

    public static void logPurchasePayWallClosed() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The SDK call takes a fixed "Paywall" id, because this method has no paywall
                    // id parameter unlike logPurchasePayWallShown.
                    bfgGameReporting.sharedInstance().logPurchasePayWallClosed("Paywall");
                    MgReporting.reportEvent("PurchasePayWallClosed");
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logPurchasePayWallClosed error: " + e.getMessage(), e);
        }
    }

    public static void logPurchasePayWallShown(final String paywallId) {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgGameReporting.sharedInstance().logPurchasePayWallShown(paywallId);
                    MgReporting.reportEvent("PurchasePayWallShown");
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.logPurchasePayWallShown error: " + e.getMessage(), e);
        }
    }

    public static void logRateMainMenuCanceled() {
    }
    
    public static void logTellAFriendTapped() {
    }

    /**
     * Implemented in native code. The notification handlers call it with the shared instance, one
     * of the METHOD_SDK_* codes, a default return value of 0 and a data value.
     */
    public static native void onBfgSdkMethodResponse(BfgLibWrapper  instance,
                                                     int newSlotId,
                                                     int defaultReturnValue,
                                                     int data);

    
    /**
     * Lifecycle forwarders; pause, resume and start do nothing when the wrapper is not
     * initialized.
     */
    public static void pause() {
        if (z_sharedInstance != null) {
            z_sharedInstance.handlePause();
        }
    }

    /**
     * Opens the SDK's direct rating flow and then marks rating as shown, so canShowRate returns
     * false afterwards. If the SDK call throws, the flag is not set.
     */
    public static void ratingShowDirect() {
        try {
            bfgRating.sharedInstance().mainMenuRateApp();
            bfgSettings.set("mgl_rating_shown", true);
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.ratingShowDirect error: " + e.getMessage(), e);
        }
    }

    /**
     * Same as ratingShowDirect but opens the feedback flow, which needs the root Activity. Calling
     * it before initialization throws on the null instance; the error is caught and logged, and
     * the flag is not set.
     */
    public static void ratingShowFeedback() {
        try {
            bfgRating.sharedInstance().mainMenuGiveFeedback(sharedInstance().getRootController());
            bfgSettings.set("mgl_rating_shown", true);
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.ratingShowFeedback error: " + e.getMessage(), e);
        }
    }

    /**
     * Reports a significant event so the SDK can decide whether to show its rating prompt. The
     * rating-alert notifications registered in setup then report back to native code.
     */
    public static void ratingShowMenu() {
        try {
            bfgRating.sharedInstance().userDidSignificantEvent(sharedInstance().getRootController());
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.ratingShowMenu error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on the UI thread. If the purchase controller is null, the resulting exception is logged
     * by safeRunOnUiThread.
     */
    public static void restorePurchase() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sharedInstance().getPurchaseController().restorePurchase();
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.restorePurchase error: " + e.getMessage(), e);
        }
    }

    public static void resume() {
        if (z_sharedInstance != null) {
            z_sharedInstance.handleResume();
        }
    }

    /**
     * Does nothing when there is no instance or no root Activity, so callers get no error and the
     * runnable never runs. Activity.runOnUiThread runs the runnable at once on the UI thread or
     * queues it from any other thread, so callers cannot assume it has finished when this returns.
     * Exceptions thrown by the runnable are logged inside the wrapper.
     */
    public static void safeRunOnUiThread(final Runnable runnable) {
        BfgLibWrapper tempInstance = sharedInstance();
        if ((tempInstance != null) && (tempInstance.getRootController() != null)) {
            try {
                sharedInstance().getRootController().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            Log.v(TAG, "BfgLibWrapper.safeRunOnUiThread.run error: " + e.getMessage(), e);
                        }
                    }});
            } catch (Exception e) {
                Log.v(TAG, "BfgLibWrapper.safeRunOnUiThread error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Hands the runnable to the root activity's surface view and does not run it directly. The
     * cast requires the root Activity to be a KanjiActivity. Like safeRunOnUiThread, it drops the
     * event when there is no instance or Activity.
     */
    public static void setEvent(Runnable event) {
        BfgLibWrapper tempInstance = sharedInstance();
        if ((tempInstance != null) && (tempInstance.getRootController() != null)) {
            ((KanjiActivity) sharedInstance().getRootController()).getSurfaceView().setEvent(event);
        }
    }
    
    /**
     * Each stage has its own error handling, so a failed string load does not stop purchase setup,
     * and a failed purchase setup does not stop the observer registrations.
     */
    private void setup(Activity activity, Bundle savedInstanceState) {
        try {
            // Both string files are in one try block, so a failure on the first file skips loading
            // the second.
            BfgStringsWrapper.loadStringFile("mgl.bfgstrings");
            BfgStringsWrapper.loadStringFile("bfgpromodashboard.bfgstrings");
        } catch (Exception e) {
            Log.v(TAG, "Unable to load mgl.bfgstrings. " + e.getMessage(), e);
        }

        try {
            purchaseController = new BfgLibPurchaseWrapper();
            // A missing iap_default_product_id setting gives a null product id to initialize.
            String defaultProductId = bfgSettings.getString("iap_default_product_id", null);
            purchaseController.initialize(activity, defaultProductId);
            purchaseController.getInfo();
        } catch (Exception e) {
            Log.v(TAG, "Unable to create IAP controller", e);
        }
        
        
        // Each selector string equals the name of one public notification_* method of this class
        // that takes an NSNotification, and each is paired with one SDK notification name.
        // handleDestroy removes all of these registrations for this instance.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_cold_start",
                "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_warm_start",
                "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_branding_complete",
                "BFGBRANDING_NOTIFICATION_COMPLETED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_main_menu",
                "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_newsletter_completed",
                "BFGSPLASH_NOTIFICATION_COMPLETED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_ratingalert_opened",
                "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_ratingalert_closed",
                "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);
    }

    public static BfgLibWrapper sharedInstance() {
        return z_sharedInstance;
    }

    /**
     * The connectivity check runs on the calling thread. The SDK screen is posted to the UI thread
     * only when online; otherwise the offline alert is posted instead. showPrivacy, showSupport,
     * showTerms and showWebBrowser follow the same pattern.
     */
    public static void showMoreGames() {
        try {
            if (bfgManagerCheckForInternetConnection()) {
                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bfgManager.sharedInstance().showMoreGames();
                    }});
            }
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.showMoreGames error: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on the UI thread through bfgManagerCheckForInternetConnection. It does nothing without
     * an instance and Activity, since the dialog needs an Activity context.
     */
    private static void showOfflineAlert(boolean showStore) {
        BfgLibWrapper tempInstance = sharedInstance();
        if ((tempInstance != null) && (tempInstance.getRootController() != null)) {
            String title = bfgUtils.getStringFromRes("no_connection_title");
            String ok = bfgUtils.getStringFromRes("ok");

            Activity parentActivity = sharedInstance().getRootController();

            if (parentActivity != null) {
                // Create an alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);

                String no_connection;
                if (showStore) {
                    // With showStore set, the message resource depends on the app store name
                    // reported by bfgPurchase: an exact match on one name picks one resource, and
                    // any other name, including null, picks the other.
                    if ("Amazon".equals(bfgPurchase.sharedInstance().getAppstoreName())) {
                        no_connection = bfgUtils.getStringFromRes("no_connection_store_amazon");
                    } else {
                        no_connection = bfgUtils.getStringFromRes("no_connection_store_google");
                    }
                } else {
                    no_connection = bfgUtils.getStringFromRes("no_connection");
                }

                // Not cancelable, so only the OK button closes the dialog.
                builder.setCancelable(false);
                builder.setTitle(title);
                builder.setMessage(no_connection);
                builder.setPositiveButton(ok, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});

                AlertDialog alert = builder.create();
                alert.setOwnerActivity(parentActivity);
                alert.show();
            }
        }
    }

    public static void showPrivacy() {
        try {
            if (bfgManagerCheckForInternetConnection()) {
                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bfgManager.sharedInstance().showPrivacy();
                    }});
            }
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.showPrivacy error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the newsletter sign-up over the root Activity with the fixed source "Game".
     * getSplashNewsletterSent can later report whether it was sent.
     */
    public static void showSplashNewsletter() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgSplash.displayNewsletter(BfgLibWrapper.sharedInstance().getRootController(), "Game");
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.showSplashNewsletter error " + e.getMessage(), e);
        }
    }

    public static void showSupport() {
        try {
            if (bfgManagerCheckForInternetConnection()) {
                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bfgManager.sharedInstance().showSupport();
                    }});
            }
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.showSupport error: " + e.getMessage(), e);
        }
    }

    /**
     * Only the share intent is built here. Unlike the other show* methods, no connectivity check
     * is made before the chooser opens.
     */
    public static void showTellFriend() {
        safeRunOnUiThread(new Runnable(){
            @Override
            public void run() {
                showTellFriendImpl();
            }});
    }

    /**
     * Fills the localized share templates and opens a chooser for apps that handle message/rfc822.
     * Any exception, including one from a missing instance or Activity, is logged and no chooser
     * is shown.
     */
    private static void showTellFriendImpl() {
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            String app_title        = BfgStringsWrapper.stringFromKey("mgl/app_title");
            String app_id           = BfgStringsWrapper.stringFromKey("mgl/app_id");
            // Last part of the app's bundle identifier, which replaces the APP_SHORT placeholder
            // in the URL.
            String app_short_id     = bfgUtils.lastPartOfBundleIdentifier();

            String subject          = BfgStringsWrapper.stringFromKey("mgl/tellafriend_subject");
            String url              = BfgStringsWrapper.stringFromKey("mgl/tellafriend_url");
            String body             = BfgStringsWrapper.stringFromKey("mgl/tellafriend_body");

            // Replace the placeholder text
            subject = subject.replace("APP_TITLE", app_title);
            // The device name is fixed to "Android tablet" whatever the device is.
            subject = subject.replace("DEVICE_NAME", "Android tablet");

            // The URL is completed before the body's APP_URL placeholder is replaced, so the body
            // gets the expanded link. With app_id "123", the template "x?id=APP_ID" becomes
            // "x?id=123" before it goes into the body.
            url = url.replace("APP_ID", app_id);
            url = url.replace("APP_SHORT", app_short_id);

            body = body.replace("APP_TITLE", app_title);
            body = body.replace("APP_URL", url);
            // Turns HTML line breaks in the template into plain newlines for the email text. For
            // example, "Hi<br/>Play" becomes "Hi", a newline, and "Play".
            body = body.replace("<br/>", "\n");

            // Set the intent
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

            // Let the user pick a mail app
            sharedInstance().getRootController().startActivityForResult(
                    Intent.createChooser(emailIntent, "Send mail..."),
                    1001);
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.showTellFriend error: " + e.getMessage(), e);
        }
    }

    public static void showTerms() {
        try {
            if (bfgManagerCheckForInternetConnection()) {
                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bfgManager.sharedInstance().showTerms();
                    }});
            }
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.showTerms error: " + e.getMessage(), e);
        }
    }

    public static void showWebBrowser(final String url) {
        try {
            if (bfgManagerCheckForInternetConnection()) {
                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bfgManager.sharedInstance().showWebBrowser(url);
                    }});
            }
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.showWebBrowser error: " + e.getMessage(), e);
        }
    }

    /**
     * Forwards the Activity start to the purchase controller once initialized.
     */
    public static void start() {
        if (z_sharedInstance != null) {
            z_sharedInstance.handleStart();
        }
    }
    
    /**
     * Posts an empty runnable, so the call has no effect beyond reaching the UI thread; stopAds is
     * the same.
     */
    public static void startAds() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.startAds error: " + e.getMessage(), e);
        }
    }

    /**
     * Starts the SDK branding sequence. Its completion notification goes to
     * notification_branding_complete, which only logs.
     */
    public static void startBranding() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgManager.sharedInstance().startBranding();
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.startBranding error: " + e.getMessage(), e);
        }
    }

    /**
     * The purchase flow starts on the UI thread. A null purchase controller causes an exception
     * that safeRunOnUiThread logs.
     */
    public static void startPurchase() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sharedInstance().getPurchaseController().beginPurchase();
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.startPurchase error: " + e.getMessage(), e);
        }
    }

    public static void stopAds() {
        try {
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                }});
        } catch (Exception e) {
            Log.v(TAG, "BfgLibWrapper.stopAds error: " + e.getMessage(), e);
        }
    }
    
    /**
     * Reads the field through the shared instance rather than this object. After destroy,
     * sharedInstance() is null and this call throws.
     */
    public BfgLibPurchaseWrapper getPurchaseController() {
        return sharedInstance().purchaseController;
    }
    
    public Activity getRootController() {
        return rootController;
    }
    
    /**
     * These handlers are called for the SDK notifications registered in setup. Branding
     * completion, newsletter completion and warm start only log. The others queue a native
     * callback through setEvent.
     */
    public void notification_branding_complete(NSNotification notification) {
        Log.v(TAG, "notification_branding_complete called");
    }

    /**
     * Reports a cold-start dashboard event to native code: the dashboard method code, default 0
     * and data SHOW_DASHBOARD_COLD_START. The callback is handed to the surface view rather than
     * called directly.
     */
    public void notification_cold_start(NSNotification notification) {
        Log.v(TAG, "notification_cold_start called");

        setEvent(new Runnable() {
            @Override
            public void run() {
                BfgLibWrapper.onBfgSdkMethodResponse(sharedInstance(),
                                                     METHOD_SDK_BFG_ANDROID_GDN_SHOW_DASHBOARD,
                                                     0,
                                                     SHOW_DASHBOARD_COLD_START);
            }});
    }

    /**
     * Same as notification_cold_start but with data SHOW_DASHBOARD_MAIN_MENU, sent when the SDK
     * reports the main menu.
     */
    public void notification_main_menu(NSNotification notification) {
        Log.v(TAG, "notification_main_menu called");

        setEvent(new Runnable() {
            @Override
            public void run() {
                BfgLibWrapper.onBfgSdkMethodResponse(sharedInstance(),
                                                     METHOD_SDK_BFG_ANDROID_GDN_SHOW_DASHBOARD,
                                                     0,
                                                     SHOW_DASHBOARD_MAIN_MENU);

            }});
    }

    public void notification_newsletter_completed(NSNotification notification) {
        Log.v(TAG, "notification_newsletter_completed called");
    }

    /**
     * Sends the rate-menu method code with data 1 to native code when the SDK closes its rating
     * alert.
     */
    public void notification_ratingalert_closed(NSNotification notification) {
        Log.v(TAG, "notification_ratingalert_closed called");

        setEvent(new Runnable() {
            @Override
            public void run() {
                BfgLibWrapper.onBfgSdkMethodResponse(sharedInstance(),
                                                     METHOD_SDK_BFG_ANDROID_GDN_SHOW_RATE_MENU,
                                                     0,
                                                     1);

            }});
    }

    /**
     * Sends the same rate-menu code and data 1 when the rating alert opens, so native code
     * receives identical arguments for opening and closing.
     */
    public void notification_ratingalert_opened(NSNotification notification) {
        Log.v(TAG, "notification_ratingalert_opened called");

        setEvent(new Runnable() {
            @Override
            public void run() {
                BfgLibWrapper.onBfgSdkMethodResponse(sharedInstance(),
                                                     METHOD_SDK_BFG_ANDROID_GDN_SHOW_RATE_MENU,
                                                     0,
                                                     1);
            }});
    }

    /**
     * Only logs; no warm-start value is sent to native code.
     */
    public void notification_warm_start(NSNotification notification) {
        Log.v(TAG, "notification_warm_start called");
    }
}
