/*
 * Gives games one shared object for reporting gameplay and purchase activity. Most calls log a
 * fixed placement name through bfgPlacements. A few keep state that the getters expose: player
 * spend, the last level played, and the purchase location, which the main-menu and paywall "shown"
 * calls set. logCustomEvent lets Kontagent decide, when it is enabled, whether the event also goes
 * to MTS via bfgReporting.logCustomEvent. Rewarded-video views are built into a bfgCustom wrapper
 * and sent at once through bfgReporting.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

public class bfgGameReporting
    {
    public static final String TAG = "bfgGameReporting";

    // Used to determine if the last purchase view was opened by IAP main or the pay wall
    public static final String BFG_PURCHASE_TYPE_MAIN = "main";
    public static final String BFG_PURCHASE_TYPE_PAYWALL = "paywall";
    public static final String BFG_PURCHASE_TYPE_UNDEFINED = "undefined";

    // Common buttons that can be tapped in the IAP view
    public static final int BFG_PURCHASE_BUTTON_BUY = 0;
    public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
    public static final int BFG_PURCHASE_BUTTON_LATER = 2;
    public static final int BFG_PURCHASE_BUTTON_CLOSE = 3;
    
    public static final String BFG_DEFAULT_D1_STRING = "gameplay";

    /**
     * Stays null until setPlayerSpend is first called.
     */
    private Float mPlayerSpend = null;
    private String mLastLevelPlayed = null;
    /**
     * Only the two "shown" purchase methods change this, and the "closed" methods leave it as it
     * is, so it keeps the most recent opener.
     */
    private String mPurchaseLocation = BFG_PURCHASE_TYPE_UNDEFINED;

    private static class bfgGameReporting_SingletonWrapper
        {
        final static bfgGameReporting INSTANCE = new bfgGameReporting();
        }

    private bfgGameReporting() { }

    /**
     * The fixed keys are put after copying data, so they override same-named entries from data.
     * Hashtable rejects nulls, so a null data, value or level throws NullPointerException.
     */
    private void logCustomEventToMTS(final String eventName, final String userId, final Integer value, final Integer level, final String details1, final String details2, final String details3, final Hashtable<String, Object> data)
        {
        Hashtable<String, Object> customData = new Hashtable<String, Object>();
        customData.putAll(data);
        customData.put("value", value);
        customData.put("level", level);
        customData.put("s", userId);

        if (!TextUtils.isEmpty(eventName)) customData.put("name", eventName);
        // An empty details1 becomes "gameplay". That value is also the event name given to
        // bfgReporting, while eventName only travels under the "name" key.
        String d1 = TextUtils.isEmpty(details1) ? BFG_DEFAULT_D1_STRING : details1;
        customData.put("details1", d1);
        if (!TextUtils.isEmpty(details2)) customData.put("details2", details2);
        if (!TextUtils.isEmpty(details3)) customData.put("details3", details3);

        bfgReporting.sharedInstance().logCustomEvent(d1, customData);
        }

    public static bfgGameReporting sharedInstance()
        {
        return bfgGameReporting_SingletonWrapper.INSTANCE;
        }

    public String getLastLevelPlayed() { return mLastLevelPlayed; }
    public Float getPlayerSpend() { return mPlayerSpend; }
    public final String getPurchaseLocation() { return mPurchaseLocation; }

    public void logAchievementEarned(String achievementName)
        {
        bfgPlacements.sharedInstance().logPlacement("achievement_earned");
        }

    // Sends the event to MTS unless Kontagent is enabled and declines to log it
    public boolean logCustomEvent(final String eventName, final Integer value, final Integer level, final String details1, final String details2, final String details3, final Hashtable<String, Object> data)
        {
        // Defaults to true, so MTS always receives the event while Kontagent is disabled. When
        // Kontagent is enabled, its return value decides.
        boolean logCE_MTSRequest = true;
        if (bfgKontagent.sharedInstance().isEnabled())
            {
            logCE_MTSRequest = bfgKontagent.logCustomEvent(eventName, value, level, details1, details2, details3, data);
            }

        if (logCE_MTSRequest)
            {
            // The numeric user ID is sent as its decimal string under key "s".
            logCustomEventToMTS(eventName, Long.toString(bfgManager.sharedInstance().userID()), value, level, details1, details2, details3, data);
            }

        return logCE_MTSRequest;
        }

    public void logCustomPlacement(String placementName)
        {
        bfgPlacements.sharedInstance().logPlacement(placementName);
        }

    public void logGameCompleted()
        {
        bfgPlacements.sharedInstance().logPlacement("game_completed");
        }

    public void logGameHintRequested()
        {
        bfgPlacements.sharedInstance().logPlacement("game_hint");
        }

    // Buttons tapped inside of our IAP purchase view.
    public void logIAPButtonTapped(int button)
        {
        String buttonString = "";
        // Maps the four button constants 0 to 3 to labels; any other value becomes an empty
        // string.
        switch (button)
            {
            case BFG_PURCHASE_BUTTON_BUY: buttonString = "buy"; break;
            case BFG_PURCHASE_BUTTON_RESTORE: buttonString = "restore"; break;
            case BFG_PURCHASE_BUTTON_LATER: buttonString = "later"; break;
            case BFG_PURCHASE_BUTTON_CLOSE: buttonString = "close"; break;
            default: buttonString = ""; break;
            }

        Hashtable<String, Object> customData = new Hashtable<String, Object>();
        customData.put("button", buttonString);
        }

    public void logLevelFinished(String levelName)
        {
        bfgPlacements.sharedInstance().logPlacement("level_finished");
        }

    public void logLevelStart(String levelName)
        {
        bfgPlacements.sharedInstance().logPlacement("level_started");
        }

    public void logMainMenuShown()
        {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_shown");
        }

    public void logMiniGameFinished(String miniGameName)
        {
        bfgPlacements.sharedInstance().logPlacement("minigame_finished");
        }

    public void logMiniGameSkipped(String miniGameName)
        {
        bfgPlacements.sharedInstance().logPlacement("minigame_skipped");
        }

    public void logMiniGameStart(String miniGameName)
        {
        bfgPlacements.sharedInstance().logPlacement("minigame_started");
        }

    public void logOptionsShown()
        {
        bfgPlacements.sharedInstance().logPlacement("options_shown");
        }

    public void logPurchaseMainMenuClosed()
        {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_closed");
        }

    // Main menu menu accessed, not from another paywall scene
    public void logPurchaseMainMenuShown()
        {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_opened");
        // The location is updated after the placement is logged. A later paywall call overwrites
        // it with "paywall".
        mPurchaseLocation = BFG_PURCHASE_TYPE_MAIN;
        }

    ///////////////////////////////////////////////////////////////////////////
    // Can be used to track in app purchase activity from purchase views that
    // are not displayed from the IAP main menu.
    //
    ///////////////////////////////////////////////////////////////////////////
    public void logPurchasePayWallClosed(String location)
        {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_closed");
        }

    public void logPurchasePayWallShown(String location)
        {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_opened");
        mPurchaseLocation = BFG_PURCHASE_TYPE_PAYWALL;
        }
    
    public void logRewardedVideoSeenWithProvider(final String videoProvider)
        {
        logRewardedVideoSeenWithProvider(videoProvider, null);
        }

    public void logRewardedVideoSeenWithProvider(final String videoProvider, final String videoLocation)
        {
        // A null or empty provider only logs an error, and no event is sent.
        if (TextUtils.isEmpty(videoProvider))
            {
            bfgLog.e(TAG, "logRewardedVideoEvent failed because videoProvider string was null or empty");
            }
        else
            {
            bfgMTSWrapperParams params = new bfgMTSWrapperParams();
            // Defaults are filled in first, so the event type set next overrides the default.
            params.populateWithDefaultValues();

            params.eventType = "bfgCustom";
            bfgCustomEventParams eventParams = new bfgCustomEventParams();

            Hashtable<String, Object> eventData = new Hashtable<String, Object>();
            eventData.put("watchedVideo", 1);
            // Provider and location are lowercased with the default locale, so "Provider" is sent
            // as "provider".
            eventData.put("provider", videoProvider.toLowerCase());
            if (!TextUtils.isEmpty(videoLocation)) eventData.put("videoLocation", videoLocation.toLowerCase());

            eventParams.eventData = eventData;
            eventParams.eventName = "rewardedVideo";

            params.data = eventParams;

            // The endpoint is built from the telemetry base path and the bfgCustom version path.
            String endpoint = bfgReporting.urlForEndpoint("/telemetry", "/bfgCustom/v1/");
            bfgReporting.sharedInstance().sendEventImmediately(params, endpoint, true);
            }
        }
    
    public void setLastLevelPlayed(String levelName)
        {
        mLastLevelPlayed = levelName;
        }

    public void setPlayerSpend(float amount)
        {
        // The float is autoboxed, so getPlayerSpend returns non-null from the first call onward.
        mPlayerSpend = amount;
        }
    }
