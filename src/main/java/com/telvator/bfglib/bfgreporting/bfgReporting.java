/*
 * Builds telemetry and reporting events and passes them to the shared event reporter. Each log or
 * send method fills a wrapper with default values, sets an event type and a data payload, and
 * calls sendEventImmediately, which applies the throttling rules before queuing. The URL joins a
 * configured base, a service path, an endpoint and the app identifier. Install, session start and
 * session end go out as KPI events and skip throttling. The static GDN counters and flags are
 * shared with the subclass, which copies and clears them at session end. sendSessionStartEvent
 * must run before sendSessionEnd, since it records the start time.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public abstract class bfgReporting {
    protected static boolean sDynamicGDNInProgress;
    /**
     * Response codes of dynamic GDN requests as strings, in arrival order; null until
     * resetGDNCounters has run, which sharedInstance does during setup.
     */
    protected static Vector<String> sGdnDynamicResponseCode;
    protected static int sGdnFeatureTapCount;
    protected static int sGdnIconTapCount;
    protected static boolean sGdnNoInternet;
    protected static boolean sGdnNotShownWhenNeeded;
    protected static Vector<String> sGdnStaticResponseCode;
    protected static int sGdnTabTapCount;
    protected static boolean sStaticGDNInProgress;
    private static final String TAG = "bfgReporting";
    public static final String BFG_REPORTING_EVENT_FAILED_NOTIFICATION = "reporting_event_failed";
    public static final String BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION = "reporting_event_succeeded";
    public static final String BFG_SESSION_END_EVENT_FAS = "FAS";
    public static final String BFG_SESSION_END_EVENT_GAME_FINDER = "gamefinder";
    public static final String BFG_SESSION_END_EVENT_NOTIFICATION = "notification";
    public static final String BFG_SESSION_END_EVENT_RATE = "rate";
    public static final String BFG_SESSION_STARTED_TYPE_DEEP_LINK = "deep_link";
    public static final String BFG_SESSION_STARTED_TYPE_LAUNCH = "launch";
    public static final String BFG_SESSION_STARTED_TYPE_LOCAL = "local_notification";
    public static final String BFG_SESSION_STARTED_TYPE_PUSH = "push_notification";
    public static final String BFG_SESSION_STARTED_TYPE_RESUME = "resume";
    private static final String BFG_MTS_ENVIRONMENT_METADATA_KEY = "com.telvator.BFGEnviron";
    private static final String BFG_MTS_ENVIRONMENT_PROD = "prod";
    private static final String BFG_MTS_ENVIRONMENT_TEST = "test";
    /**
     * Equals the bitwise OR of the two single tracker ids, 1 | 2.
     */
    public static final int BFG_REPORTING_TRACKER_ID_ALL = 3;
    public static final int BFG_REPORTING_TRACKER_ID_BIG_FISH = 2;
    public static final int BFG_REPORTING_TRACKER_ID_TUNE = 1;
    /**
     * Volatile so the double-checked locking in sharedInstance publishes the reference only with
     * its setup visible to other threads.
     */
    private static volatile bfgReporting sSharedInstance;
    protected static boolean sGdnStaticShown = false;
    protected static boolean sGdnDynamicShown = false;
    /**
     * Set by sendSessionStartEvent; sendSessionEnd measures the session length from it.
     */
    private Date mSessionStartDate;
    /**
     * Either "prod" or "test", fixed when the shared instance is built.
     */
    private String mMtsEnvironment;

    protected bfgReporting() {
    }

    /**
     * Drops the singleton; the next sharedInstance call builds a new one and resets the GDN
     * counters again.
     */
    public static synchronized void destroy() {
        sSharedInstance = null;
    }

    private void initLogSession() {
        resetGDNCounters();
    }

    public static void initialize() {
        sharedInstance();
    }

    private void logCustomEvent(String eventName, Hashtable<String, Object> eventData, String endpoint) {
        // Built as a plain custom event and never sent as KPI, so the custom-event throttle
        // applies.
        this.sendEventImmediately(this.buildCustomWrapperParams(eventName, eventData, false), urlForEndpoint("/telemetry", endpoint), false);
    }

    public static void resetGDNCounters() {
        sGdnTabTapCount = 0;
        sGdnIconTapCount = 0;
        sGdnFeatureTapCount = 0;
        // Replaces the vectors with new empty ones, so code still holding the previous vector
        // keeps its contents.
        sGdnStaticResponseCode = new Vector();
        sGdnDynamicResponseCode = new Vector();
        sGdnNoInternet = false;
        sGdnStaticShown = false;
        sGdnDynamicShown = false;
        sGdnNotShownWhenNeeded = false;
        sDynamicGDNInProgress = false;
        sStaticGDNInProgress = false;
    }

    /**
     * Double-checked locking: the unsynchronized check keeps the common path lock-free, and the
     * second check inside the lock stops two threads from both building an instance. The object
     * built is the subclass.
     */
    public static bfgReporting sharedInstance() {
        if (sSharedInstance == null) {
            synchronized (bfgReporting.class) {
                if (sSharedInstance == null) {
                    bfgReporting instance = new bfgReportingInternal();
                    // The event reporter is initialized before any event can be sent through this
                    // instance.
                    bfgEventReporter.initialize();
                    instance.initLogSession();
                    bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
                    Context context = bfgManager.getBaseContext();
                    instance.mMtsEnvironment = "prod";
                    if (context != null) {
                        // The manifest metadata may switch reporting to the test environment
                        try {
                            // 128 is PackageManager.GET_META_DATA, needed for appInfo.metaData to
                            // be filled in.
                            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
                            Bundle metaData = appInfo.metaData;
                            if (metaData.containsKey("com.telvator.BFGEnviron") && metaData.getString("com.telvator.BFGEnviron", "prod").equals("test")) {
                                instance.mMtsEnvironment = "test";
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        } catch (NullPointerException e) {
                        }
                    }
                    // Assigned only after all setup, so other threads see a fully configured
                    // instance.
                    sSharedInstance = instance;
                }
            }
        }

        return sSharedInstance;
    }

    public static String urlForEndpoint(String service, String endpoint) {
        // Plain concatenation: service "/telemetry" and endpoint "/custom/v1/" give base +
        // "/telemetry/custom/v1/" + app identifier, with the base read from settings or its
        // built-in default.
        return String.format("%s%s%s%s", new Object[]{bfgSettings.getString("bfg_telemetry_service", "https://telemetry.example"), service, endpoint, bfgUtils.getAppIdentifier()});
    }

    public bfgMTSWrapperParams buildCustomWrapperParams(String eventName, Hashtable<String, Object> eventData, boolean isBfgCustom) {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        // The bfgCustom type is what lets eventShouldBeThrottled recognise auth flow events for
        // sampling.
        if (isBfgCustom) {
            params.eventType = "bfgCustom";
        } else {
            params.eventType = "custom";
        }

        bfgCustomEventParams customParams = new bfgCustomEventParams();
        customParams.eventData = eventData;
        customParams.eventName = eventName;
        params.data = customParams;
        return params;
    }

    /**
     * Returns true when the event must be dropped. KPI events are never dropped; non-KPI bfgCustom
     * raveAuthFlow events are sampled by percentage, custom events are dropped whenever
     * reportingPercentage is not 100, and every other type goes through.
     */
    protected boolean eventShouldBeThrottled(boolean isKpi, bfgMTSWrapperParams params) {
        boolean isAuthFlowEvent;
        if (!isKpi) {
            String eventType = params.eventType;
            if (eventType != null && eventType.equalsIgnoreCase("bfgCustom") && params.data instanceof bfgCustomEventParams && ((bfgCustomEventParams) params.data).eventName.equals("raveAuthFlow")) {
                isAuthFlowEvent = true;
            } else {
                isAuthFlowEvent = false;
            }

            if (isAuthFlowEvent) {
                // Auth flow events are sampled: only the configured percentage gets through
                double samplePercentage = bfgSettings.getDouble("authFlowReportingSamplePercentage", 10.0D);
                double clampedPercentage;
                // Clamps the setting into 0..100, so 150 becomes 100 and -5 becomes 0.
                if (samplePercentage < 0.0D) {
                    clampedPercentage = 0.0D;
                } else {
                    clampedPercentage = samplePercentage;
                    if (samplePercentage > 100.0D) {
                        clampedPercentage = 100.0D;
                    }
                }

                double roll = (new Random()).nextDouble() * 100.0D;
                // roll lies in [0, 100). At 0 every event is dropped and at 100 none; otherwise an
                // event is dropped when roll exceeds the percentage. With the default 10, a roll
                // of 37.2 drops it and 4.1 sends it, so about one in ten gets through.
                return clampedPercentage == 0.0D || clampedPercentage != 100.0D && roll > clampedPercentage;
            }

            boolean isCustomEvent;
            if (eventType != null && eventType.equalsIgnoreCase("custom")) {
                isCustomEvent = true;
            } else {
                isCustomEvent = false;
            }

            if (isCustomEvent) {
                // Any configured value other than 100 drops every custom event; only 100, the
                // default, lets them through.
                return bfgSettings.getInteger("reportingPercentage", 100) != 100;
            }

            isKpi = false;
        }

        return false;
    }

    /**
     * Builds the same payload logCustomEvent would send and returns the length in UTF-16 chars of
     * its JSON form; nothing is sent.
     */
    public int getCustomEventSize(String eventName, Hashtable<String, Object> eventData) {
        bfgMTSWrapperParams params = this.buildCustomWrapperParams(eventName, eventData, false);
        return (new bfgReportableEvent(params, (String) null, false)).toJsonString().length();
    }

    protected String getMTSEnvironment() {
        return this.mMtsEnvironment;
    }

    public void incrementGDNFeatureTapCount() {
        ++sGdnFeatureTapCount;
    }

    public void incrementGDNIconTapCount() {
        ++sGdnIconTapCount;
    }

    public void incrementGDNTabTapCount() {
        ++sGdnTabTapCount;
    }

    public void logBfgCustomEvent(String eventName, Hashtable<String, Object> eventData) {
        this.sendEventImmediately(this.buildCustomWrapperParams(eventName, eventData, true), urlForEndpoint("/telemetry", "/bfgCustom/v1/"), false);
    }

    public void logCustomEvent(String eventName, Hashtable<String, Object> eventData) {
        this.logCustomEvent(eventName, eventData, "/custom/v1/");
    }

    public void logEvent(String eventName) {
        // Sends a custom event with null event data.
        this.logCustomEvent(eventName, (Hashtable) null);
    }

    /**
     * Same payload shape as a custom event but typed error; that type matches no throttle rule, so
     * it is never dropped.
     */
    public void logGenericError(String eventName, Hashtable<String, Object> eventData) {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "error";
        bfgCustomEventParams customParams = new bfgCustomEventParams();
        customParams.eventData = eventData;
        customParams.eventName = eventName;
        params.data = customParams;
        this.sendEventImmediately(params, urlForEndpoint("/telemetry", "/error/v1/"), false);
    }

    public void logInstallEvent() {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "install";
        params.data = new bfgInstallParams();
        // Sent as KPI, so throttling never drops it.
        this.sendEventImmediately(params, urlForEndpoint("/reporting", "/install/v1/"), true);
    }

    public void logPurchaseError(int errorCode1, int errorCode2, int errorCode3, String message1, String message2) {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "error";
        params.data = new bfgPurchaseErrorParams(errorCode1, errorCode2, errorCode3, message1, message2);
        this.sendEventImmediately(params, urlForEndpoint("/telemetry", "/error/v1/"), false);
    }

    public void logTracking(bfgStandardParams data) {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "mktTracking";
        params.data = data;
        // The mktTracking type matches no throttle rule, so the event is always queued.
        this.sendEventImmediately(params, urlForEndpoint("/msgtracking", "/mkt/v1/"), false);
    }

    public void recordGDNDynamicShown() {
        sGdnDynamicShown = true;
    }

    public void recordGDNNoInternet() {
        sGdnNoInternet = true;
    }

    public void recordGDNNotShown() {
        sGdnNotShownWhenNeeded = true;
    }

    public void recordGDNStaticShown() {
        sGdnStaticShown = true;
    }

    /**
     * Single exit point for every event: a throttled event is only logged as an error, otherwise
     * params, URL and KPI flag are wrapped and handed to the shared event reporter.
     */
    public void sendEventImmediately(bfgMTSWrapperParams params, String url, boolean isKpi) {
        if (this.eventShouldBeThrottled(isKpi, params)) {
            bfgLog.e(TAG, String.format("Non-KPI %s will not be sent due to throttling.", params.eventType));
        } else {
            bfgReportableEvent event = new bfgReportableEvent(params, url, isKpi);
            bfgEventReporter.sharedInstance().reportEvent(event);
        }

    }

    /**
     * Requires sendSessionStartEvent to have run, since mSessionStartDate is read here.
     */
    public void sendSessionEnd() {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "sessionEnd";
        bfgSessionEndParams endParams = new bfgSessionEndParams();
        Date now = new Date();
        // Whole seconds, truncated by the long division before rounding, and never negative:
        // 90,500 ms gives 90, and a clock set back before the start gives 0.
        long sessionLength = Math.round(Math.max(0.0D, (double) ((now.getTime() - this.mSessionStartDate.getTime()) / 1000L)));
        bfgLog.d(TAG, String.format("BFG SDK - Session ended with length of %d seconds", new Object[]{sessionLength}));
        // Play time accumulates across sessions in settings, and the manager has already added
        // this session. Read through Number: the default is an Integer, the stored sum a long.
        long playTime = ((Number) bfgSettings.get("game_playtime", Integer.valueOf(0))).longValue();
        bfgSettings.set("game_playtime", playTime);
        String endTime = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(now.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        String startTime = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(this.mSessionStartDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        // Timestamps are adjusted by the time manager and sent in seconds.
        Long endTimestamp = bfgTimeManager.sharedInstance().adjustedDate(now.getTime()).getTime();
        Long startTimestamp = bfgTimeManager.sharedInstance().adjustedDate(this.mSessionStartDate.getTime()).getTime();
        endParams.playTime = playTime;
        endParams.sessionEndedType = ((bfgManagerInternal) bfgManagerInternal.sharedInstance()).sessionEndEvent;
        endParams.sessionEndTime = endTime;
        endParams.sessionEndTimestamp = endTimestamp / 1000L;
        endParams.sessionStartTime = startTime;
        endParams.sessionStartTimestamp = startTimestamp / 1000L;
        endParams.sessionDuration = sessionLength;
        params.data = endParams;

        // Report a volatile Rave id that differs from the current one, then clear it
        if (bfgRaveInternal.sharedInstance().isRaveInitialized() && bfgRaveInternal.sharedInstance().getVolatileRaveId() != null && !bfgRaveInternal.sharedInstance().getVolatileRaveId().equalsIgnoreCase(bfgRaveInternal.sharedInstance().currentRaveId())) {
            // Clearing it afterwards stops the same id being reported again at the next session
            // end.
            params.data.deviceInfo.volatileRaveId = bfgRaveInternal.sharedInstance().getVolatileRaveId();
            bfgRaveInternal.sharedInstance().clearVolatileId();
        }

        // Sent as KPI, so throttling never drops it.
        this.sendEventImmediately(params, urlForEndpoint("/reporting", "/sessionEnd/v1/"), true);
    }

    public void sendSessionStartEvent() {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "sessionStart";
        bfgSessionStartParams startParams = new bfgSessionStartParams();
        // Starts the clock that sendSessionEnd measures from.
        this.mSessionStartDate = new Date();
        String startTime = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(this.mSessionStartDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        Long startTimestamp = bfgTimeManager.sharedInstance().adjustedDate(this.mSessionStartDate.getTime()).getTime();
        bfgTimeManager timeManager = bfgTimeManager.sharedInstance();
        // Retention day uses the adjusted start time, matching the adjusted timestamps sent with
        // it.
        startParams.retentionDay = timeManager.getDaysSinceFirstLaunch(timeManager.adjustedDate(this.mSessionStartDate.getTime()).getTime());
        bfgManagerInternal manager = (bfgManagerInternal) bfgManagerInternal.sharedInstance();
        startParams.sessionStartedType = manager.sessionStartType;
        startParams.sessionStartTime = startTime;
        startParams.sessionStartTimestamp = startTimestamp / 1000L;
        // Sessions started by the SDK's own push carry the push id as channel source; clearing the
        // flag keeps a later start from being credited to the same push.
        if (startParams.sessionStartedType.equalsIgnoreCase("push_notification") && bfgManagerInternal.isFromBFPush()) {
            startParams.channelSource = "BFpush";
            startParams.channelSourceId = manager.getPushId();
            bfgManagerInternal.setFromBFPush(false);
        }

        // Reachability 0 sends online 0 and any other value online 1, while wifiConnection is 1
        // only for reachability 1, so a reachability of 2 gives online 1 and wifi 0.
        if (bfgReachability.reachabilityForInternetConnection() == 0) {
            startParams.online = 0;
        } else {
            startParams.online = 1;
        }

        if (bfgReachability.reachabilityForInternetConnection() == 1) {
            startParams.wifiConnection = 1;
        } else {
            startParams.wifiConnection = 0;
        }

        params.data = startParams;
        this.sendEventImmediately(params, urlForEndpoint("/reporting", "/sessionStart/v1/"), true);
    }

    public void sendSurveyData(boolean answer1, boolean answer2, boolean answer3, String surveyText) {
        // Booleans become 1 or 0 and are stored for the SDK stats event rather than sent now;
        // needs beginLogSession to have run.
        bfgReportingInternal.updateRatingData(answer1 ? 1 : 0, answer2 ? 1 : 0, answer3 ? 1 : 0, surveyText);
    }

    public void setDynamicInProgress() {
        sDynamicGDNInProgress = true;
    }

    public void setGDNDynamicResponseCode(int responseCode) {
        sDynamicGDNInProgress = false;
        // Marks the request finished and appends its code; a request still pending at session end
        // is recorded as 0 by updateGDNStats.
        sGdnDynamicResponseCode.add(Integer.toString(responseCode));
    }

    public void setGDNStaticResponseCode(int responseCode) {
        sStaticGDNInProgress = false;
        sGdnStaticResponseCode.add(Integer.toString(responseCode));
    }

    public void setStaticInProgress() {
        sStaticGDNInProgress = true;
    }
}
