/*
 * Turns custom analytics events into request URLs and queues them for delivery, and tracks whether
 * the device is ready for Upsight. A call to logCustomEvent goes through _logDetailedEvent: it
 * checks isEnabled, merges standard fields into a JSON payload encoded as web-safe Base64,
 * validates the strings, fills the KT_CUSTOM template in replaceKTKeywords and, for each
 * configured API key, passes the URL to sendEvent. sendEvent stores the URL through
 * bfgKTCustomEventManager and then starts that service. The singleton must exist (initialize or
 * sharedInstance) before logging, or logCustomEvent returns false. The static bfgUDID is shared
 * state: setup fills it from notifications, and addStandardParamsToTable fills it lazily.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPHPlacement;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.Base64;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.upsight.android.UpsightContext;
import com.upsight.android.analytics.provider.UpsightSessionContext;
import com.upsight.android.analytics.provider.UpsightUserAttributes;
import com.upsight.android.analytics.session.UpsightSessionCallbacks;
import com.upsight.android.analytics.session.UpsightSessionInfo;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class bfgKontagent implements UpsightSessionCallbacks {

    private static final String TAG = "bfgKontagent";
    private static final String UPSIGHT_RAVE = "RaveID";
    private static final String UPSIGHT_BFGUDID = "bfgUDID";
    /**
     * Posted by setup once a usable bfgUDID is known and the Play Services check passes.
     */
    public static final String READY_FOR_UPSIGHT_NOTIFICATION = "KT_READY_FOR_UPSIGHT_NOTIFICATION";

    // Placeholders replaced in the event URL template
    private static final String VAR_KT_SERVER = "VAR_KT_SERVER";
    private static final String VAR_KT_API_KEY = "VAR_KT_API_KEY";
    private static final String VAR_KT_START_TIME_EPOCH = "VAR_KT_START_TIME_EPOCH";
    private static final String VAR_KT_TIME_EPOCH = "VAR_KT_TIME_EPOCH";
    private static final String VAR_KT_NAME = "VAR_KT_NAME";
    private static final String VAR_KT_VALUE = "VAR_KT_VALUE";
    private static final String VAR_KT_LEVEL = "VAR_KT_LEVEL";
    private static final String VAR_KT_ST1 = "VAR_KT_ST1";
    private static final String VAR_KT_ST2 = "VAR_KT_ST2";
    private static final String VAR_KT_ST3 = "VAR_KT_ST3";
    private static final String VAR_KT_DATA = "VAR_KT_DATA";

    /**
     * replaceKTKeywords fills each VAR_ token. VAR_USERID is a bare literal that it replaces last
     * with the manager's user ID. VAR_KT_API_KEY is left in place and filled once per key in
     * _logDetailedEvent.
     */
    private static final String KT_CUSTOM = VAR_KT_SERVER + "/api/v1/" + VAR_KT_API_KEY + "/evt/?s=VAR_USERID&ts=" + VAR_KT_TIME_EPOCH + "&n=" + VAR_KT_NAME + "&v=" + VAR_KT_VALUE + "&l=" + VAR_KT_LEVEL + "&st1=" + VAR_KT_ST1 + "&st2=" + VAR_KT_ST2 + "&st3=" + VAR_KT_ST3 + "&data=" + VAR_KT_DATA;
    private static final String KT_SERVER = "https://api.geo.kontagent.net";
    private static final String DEBUG_KT_SERVER = "http://test-server.kontagent.com";
    private static final int KT_MIN_LEVEL_VALUE = 0;
    /**
     * A level outside 0..255 is replaced by 0 in replaceKTKeywords.
     */
    private static final int KT_MAX_LEVEL_VALUE = 255;
    /**
     * The event name and the three detail strings are cut to this many characters.
     */
    private static final int KT_MAX_STRING = 32;
    /**
     * Character limit checked before an event URL is queued.
     */
    private static final int KT_MAX_URL = 2000;

    public static final String KT_SETTING_API_KEY1 = "api_key1";
    public static final String KT_SETTING_API_KEY2 = "api_key2";
    public static final String KT_SETTING_APP_VERSION = "appVersion";
    public static final String KT_SETTING_APP_BUILD_VERSION = "build";

    private static bfgKontagent sInstance = null;

    /**
     * Static, so these values outlive destroy and are seen by any later instance.
     */
    private static String mCurrBFGUDID;
    private static String mAdvertisingId;


    /**
     * Only setup sets this, and nothing here clears it.
     */
    private boolean mReadyForUpsight = false;
    /**
     * True when the advertising ID came from the Google setting; it picks the GAID key over AAID
     * in the payload.
     */
    private boolean mIsGoogle = false;


    private bfgKontagent() {
    }

    private boolean _logCustomEvent(String eventName, Integer curValue, Integer levelValue, String strInfo1, String strInfo2, String strInfo3, Hashtable<String, Object> dictParams) {
        return _logDetailedEvent(KT_CUSTOM, eventName, curValue, levelValue, strInfo1, strInfo2, strInfo3, dictParams);
    }

    /**
     * The result follows the last API key that has a value: true if its URL was queued, false if
     * that URL was too long. It is also false when both keys are empty, the feature is disabled or
     * validation fails. An earlier key's URL may already have been queued even when false is
     * returned.
     */
    private boolean _logDetailedEvent(String basePath, String eventName, Object curValue, Object levelValue, String strInfo1, String strInfo2, String strInfo3, Hashtable<String, Object> dictParams) {
        boolean dataCollected = false;

        if (isEnabled()) {

            // generateStandardParamsJSON works on a clone, so the caller's table does not gain the
            // standard fields.
            String encodedURL = generateStandardParamsJSON(dictParams);
            encodedURL = Base64.encodeWebSafe(encodedURL.getBytes(), true);

            if (verifyEventParams(eventName, curValue, levelValue, strInfo1, strInfo2, strInfo3, encodedURL)) {
                String kontagentURL = replaceKTKeywords(basePath, eventName, curValue, levelValue, strInfo1, strInfo2, strInfo3, encodedURL);
                // The empty default means missing settings yield two null keys, and nothing is
                // sent.
                Hashtable<String, String> ktDict = (Hashtable<String, String>) bfgSettings.get("kontagent", new Hashtable<String, String>());

                // Each non-empty key gets its own copy of the URL, so one event can be queued
                // twice.
                String api_keys[] = {(String)ktDict.get("api_key1"), (String)ktDict.get("api_key2")};

                int numNoApiKeys = 0;
                for (String api_key : api_keys) {

                    if (!TextUtils.isEmpty(api_key)) {
                        String fullKontagentURL = kontagentURL.replace(VAR_KT_API_KEY, api_key);
                        if (kontagentURL.length() <= KT_MAX_URL) {
                            bfgLog.debug(TAG, "Adding event " + kontagentURL + " to queue for api key " + api_key);
                            sendEvent(fullKontagentURL);
                            dataCollected = true;
                        } else {
                            bfgLog.e(TAG, String.format(Locale.US, "Event URL is too long. %s URL length = %d KT_MAX_URL = %d", kontagentURL, kontagentURL.length(), KT_MAX_URL));
                            dataCollected = false;
                        }
                    }
                    else {
                        numNoApiKeys++;
                        bfgLog.debug(TAG, "No value for KT key: " + api_key);
                    }
                }

                if(!dataCollected || numNoApiKeys >= api_keys.length) {
                    dataCollected = false;
                }
            }

        }

        return (dataCollected);
    }

    /**
     * Null counts as valid, so optional detail strings pass. The pattern accepts only letters,
     * digits, underscore and hyphen, and the empty string matches. For example, "coins_10" passes,
     * while "coins 10" fails on the space.
     */
    private boolean containsOnlyValidCharacters(String string) {
        boolean valid = true;

        if (string != null) {
            Pattern p = Pattern.compile("([a-z\\d_\\-A-Z]*)");
            Matcher m = p.matcher(string);

            if (!m.matches()) {
                bfgLog.e(TAG, String.format("String contains invalid characters: %s", string));
                valid = false;
            } else {
                valid = m.matches();
            }
        }

        return valid;
    }

    /**
     * The observer is removed before the reference is dropped, so the center stops calling the old
     * instance. The static UDID and advertising ID are kept.
     */
    public static synchronized void destroy() {

        if (bfgKontagent.sInstance != null) {

            // Stop listening for notifications
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            nc.removeObserver(sInstance);

            bfgKontagent.sInstance = null;
        }
    }

    /**
     * Looks the key up in the "kontagent" settings table and returns the stored object unchanged.
     * For example, if "build" is absent, defaultObj is returned.
     */
    public static Object getKTSetting(String key, Object defaultObj) {
        Object value = null;
        Hashtable<String, String> ktHash = (Hashtable<String, String>)bfgSettings.get("kontagent");

        if (ktHash != null && ktHash.get(key) != null) {
            value = ktHash.get(key);
        }
        else {
            value = defaultObj;
        }

        return value;
    }

    public static void initialize() {
        sharedInstance();
    }

    /**
     * Returns false when no instance exists, so initialize must run first.
     */
    public static boolean logCustomEvent(String eventName, Integer curValue, Integer levelValue, String strInfo1, String strInfo2, String strInfo3, Hashtable<String, Object> dictParams) {
        boolean result = false;

        if (sInstance != null) {
            result = sInstance._logCustomEvent(eventName, curValue, levelValue, strInfo1, strInfo2, strInfo3, dictParams);
        }

        return result;
    }

    private String replaceKTKeywords(String basePath, String eventName, Object curValue, Object levelValue, String strInfo1, String strInfo2, String strInfo3, String encodedDict) {
        // Generic keyword replacement runs first. The server then comes from
        // "bfg_kontagent_service", or KT_SERVER if that setting is unset.
        String finalKontagentStr = bfgUtils.replaceURLKeywords(null, null, basePath, null);
        finalKontagentStr = finalKontagentStr.replace(VAR_KT_SERVER, bfgSettings.getString("bfg_kontagent_service", KT_SERVER));

        // Add Start Time
        Date startTime = new Date();
        // session_starttime is read in milliseconds and falls back to now. Dividing by 1000 gives
        // whole seconds, so 1234567 ms becomes "1234". The current time below is converted the
        // same way.
        startTime.setTime(bfgSettings.getLong("session_starttime", startTime.getTime()));
        finalKontagentStr = finalKontagentStr.replace(VAR_KT_START_TIME_EPOCH, Long.toString(startTime.getTime() / 1000));

        // Add current time
        finalKontagentStr = finalKontagentStr.replace(VAR_KT_TIME_EPOCH, Long.toString(new Date().getTime() / 1000));

        // Add Value
        if (curValue instanceof Integer) {
            // Only Integer and Double are printed, so 2.5 becomes "2.5". Null or any other type
            // leaves the v parameter empty.
            finalKontagentStr = finalKontagentStr.replace(VAR_KT_VALUE, Integer.toString((Integer)curValue));
        } else if (curValue instanceof Double) {
            finalKontagentStr = finalKontagentStr.replace(VAR_KT_VALUE, Double.toString((Double)curValue));
        } else {
            finalKontagentStr = finalKontagentStr.replace(VAR_KT_VALUE, "");
        }

        // Add Level
        if (levelValue != null &&
                ((levelValue instanceof Integer && ((Integer)levelValue < KT_MIN_LEVEL_VALUE || (Integer)levelValue > KT_MAX_LEVEL_VALUE)) ||
                        ((levelValue instanceof Double && ((Double)levelValue < KT_MIN_LEVEL_VALUE || (Double)levelValue > KT_MAX_LEVEL_VALUE))))) {
            // An out-of-range Integer or Double, such as 300 or -1.5, becomes the Integer 0, so
            // the next branch prints "0". A null level stays null and prints as empty.
            bfgLog.e(TAG, "Kontagent custom event: The specified level isn't between 0 and 255. Defaulting level to 0.");
            levelValue = 0;
        }

        if (levelValue instanceof Integer) {
            finalKontagentStr = finalKontagentStr.replace(VAR_KT_LEVEL, Integer.toString((Integer)levelValue));
        } else if (levelValue instanceof Double) {
            finalKontagentStr = finalKontagentStr.replace(VAR_KT_LEVEL, Double.toString((Double)levelValue));
        } else {
            finalKontagentStr = finalKontagentStr.replace(VAR_KT_LEVEL, "");
        }

        // Add strInfo values
        if (strInfo1 != null && strInfo1.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, String.format("details1 length > KT_MAX_STRING. Details string will be truncated."));
            // Keeps the first 32 characters. These caps run after verifyStrings, so only
            // already-validated text is cut.
            strInfo1 = strInfo1.substring(0, KT_MAX_STRING);
        }

        if (strInfo2 != null && strInfo2.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, String.format("details2 length > KT_MAX_STRING. Details string will be truncated."));
            strInfo2 = strInfo2.substring(0, KT_MAX_STRING);
        }

        if (strInfo3 != null && strInfo3.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, String.format("details3 length > KT_MAX_STRING. Details string will be truncated."));
            strInfo3 = strInfo3.substring(0, KT_MAX_STRING);
        }

        //Add eventName
        if (eventName != null && eventName.length() > KT_MAX_STRING) {
            eventName = eventName.substring(0, KT_MAX_STRING);
            bfgLog.e(TAG, "Kontagent custom event: name is longer than 31 characters, truncating name value to: " + eventName);
        }

        // A null or empty name or detail becomes an empty query value instead of leaving the VAR_
        // token in the URL.
        finalKontagentStr = finalKontagentStr.replace(VAR_KT_NAME, eventName == null ? "" : eventName);
        finalKontagentStr = finalKontagentStr.replace(VAR_KT_ST1, TextUtils.isEmpty(strInfo1) ? "" : strInfo1);
        finalKontagentStr = finalKontagentStr.replace(VAR_KT_ST2, TextUtils.isEmpty(strInfo2) ? "" : strInfo2);
        finalKontagentStr = finalKontagentStr.replace(VAR_KT_ST3, TextUtils.isEmpty(strInfo3) ? "" : strInfo3);
        finalKontagentStr = finalKontagentStr.replace(VAR_KT_DATA, TextUtils.isEmpty(encodedDict) ? "" : encodedDict);

        // Replaced last, using String.valueOf on the manager's userID().
        finalKontagentStr = finalKontagentStr.replace("VAR_USERID", String.valueOf(bfgManager.sharedInstance().userID()));

        bfgLog.debug(TAG, "Final URL : " + finalKontagentStr);

        return finalKontagentStr;
    }

    /**
     * Does nothing unless the placement reports enabled. It captures the bfgUDID and the
     * advertising ID, preferring the Google setting over the Amazon one. It then marks readiness
     * for Upsight when the UDID is usable.
     */
    private void setup() {
        bfgPHPlacement bfgPHPlacement = com.telvator.bfglib.bfgPHPlacement.initialize();

        if( bfgPHPlacement.isEnabled() ) {

            if (bfgUtils.bfgUDID() != null)
                mCurrBFGUDID = bfgUtils.bfgUDID();

            if (null != bfgSettings.getString("GoogleAdvertisingID", null)) {
                mAdvertisingId = bfgSettings.getString("GoogleAdvertisingID", null);
                mIsGoogle = true;
            }
            else if (null != bfgSettings.getString("AmazonAdvertisingID", null)) {
                mAdvertisingId = bfgSettings.getString("AmazonAdvertisingID", null);
            }


            // The ready flag is set even if the Play Services check fails; only the notification
            // depends on that check.
            if (!TextUtils.isEmpty(mCurrBFGUDID) && !mCurrBFGUDID.equals("0000000000000000000000000000000000000000")) {

                mReadyForUpsight = true;
                if(bfgUtils.checkPlayServices(bfgManager.getParentViewController())) {
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(READY_FOR_UPSIGHT_NOTIFICATION, null), 0);
                }

            }

        }
    }

    /**
     * Synchronized, so concurrent first calls still create one instance. Each observer string
     * matches the name of a public notification_ handler below, so renaming a handler needs the
     * matching string changed here.
     */
    public static synchronized bfgKontagent sharedInstance() {

        if (bfgKontagent.sInstance == null) {
            bfgKontagent.sInstance = new bfgKontagent();

            // Listen for notifications
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            nc.addObserver(sInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
            nc.addObserver(sInstance, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
            nc.addObserver(sInstance, "notification_reachability_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);

            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        }

        return bfgKontagent.sInstance;
    }

    /**
     * Fails while the static bfgUDID is null. Otherwise the result comes from verifyStrings.
     */
    private boolean verifyEventParams(String eventName, Object curValue, Object levelValue, String strInfo1, String strInfo2, String strInfo3, String encodedDict) {
        boolean result = false;

        if (mCurrBFGUDID == null) {
            bfgLog.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
        } else if (verifyStrings(eventName, strInfo1, strInfo2, strInfo3)) {
            result = true;
        }

        return (result);
    }

    /**
     * All four strings must pass the character check, and the details must be filled in order. For
     * example, ("evt", "a", null, "c") fails because details 3 needs details 2, and ("evt", null,
     * "b", null) fails because details 2 needs details 1.
     */
    private boolean verifyStrings(String eventName, String strInfo1, String strInfo2, String strInfo3) {

        boolean result = false;

        if ((containsOnlyValidCharacters(eventName) &&
                containsOnlyValidCharacters(strInfo1) &&
                containsOnlyValidCharacters(strInfo2) &&
                containsOnlyValidCharacters(strInfo3))) {

            if ((strInfo3 != null) && (strInfo2 == null)) {
                bfgLog.e(TAG, String.format("details 3 requires use of details 2."));
            } else if ((strInfo2 != null) && (strInfo1 == null)) {
                bfgLog.e(TAG, String.format("details 2 requires use of details 1."));
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Changes dict in place and ignores null. When the kontagent settings hold appVersion or
     * build, those override versionCode and versionName. A missing manifest value is stored as "".
     */
    protected void addStandardParamsToTable(Hashtable<String, Object> dict) {

        if (dict != null) {

            String existingSessionID = (String) bfgSettings.get("session_id", "");
            dict.put("sessionId", existingSessionID);

            // Set Platform
            dict.put("platform", "android");

            // Set BFGUUID
            if (mCurrBFGUDID == null) {
                // Lazy fill, which lets verifyEventParams pass later in the same log call when
                // bfgUDID() is non-null.
                mCurrBFGUDID = bfgUtils.bfgUDID();
            }
            dict.put("bfgudid", mCurrBFGUDID);
            // Set App Version
            if (bfgUtils.getAppVersionCode() != null) {
                String version = (String) getKTSetting(KT_SETTING_APP_VERSION, bfgUtils.getAppVersionCode());
                dict.put("appVersion", version);

            } else {
                bfgLog.e(TAG, "App Version is returning null, is the versionCode set properly in the AndroidManifest.xml?");
                dict.put("appVersion", "");
            }
            if (bfgUtils.getAppVersionName() != null) {
                String buildVersion = (String) getKTSetting(KT_SETTING_APP_BUILD_VERSION,bfgUtils.getAppVersionName());
                dict.put("build", buildVersion);

            } else {
                bfgLog.e(TAG, "App Build Version is returning null, is the versionName set properly in the AndroidManifest.xml?");
                dict.put("build", "");
            }

            // Adds at most one advertising key, chosen by mIsGoogle, and skips both when the ID is
            // empty.
            if (!TextUtils.isEmpty(mAdvertisingId)){
                if (mIsGoogle){
                    dict.put("GAID", mAdvertisingId);
                }else{
                    dict.put("AAID", mAdvertisingId);
                }
            }


            // Add RaveID
            String raveID = bfgRaveInternal.sharedInstance().raveId();
            if (TextUtils.isEmpty(raveID)) {
                // A fixed fallback, so raveID is always present in the payload.
                raveID = "00000000000000000000000000000000";
            }
            dict.put("raveID", raveID);
        }
    }

    /**
     * Returns the JSON text from bfgSettings.writeToJSON. A null dict yields only the standard
     * fields.
     */
    protected String generateStandardParamsJSON(Hashtable<String, Object> dict) {
        Hashtable<String, Object> localDict = null;
        if (dict == null) {
            localDict = new Hashtable<String, Object>();
        } else {
            localDict = (Hashtable<String, Object>) dict.clone();
        }

        addStandardParamsToTable(localDict);

        String encodedURL = bfgSettings.writeToJSON(localDict);

        return (encodedURL);
    }

    /**
     * Enabled when bfgUtils.isDateEnabled accepts the start and end settings and at least one API
     * key is non-null. An empty but non-null key counts here but produces no URL in
     * _logDetailedEvent.
     */
    public boolean isEnabled() {
        String ktStartTime = (String)this.getKTSetting("start_datetime", null);
        String ktEndTime = (String)this.getKTSetting("end_datetime", null);

        String ktApiKey1 = (String)this.getKTSetting(KT_SETTING_API_KEY1, null);
        String ktApiKey2 = (String)this.getKTSetting(KT_SETTING_API_KEY2, null);

        bfgLog.debug(TAG, "KT is enabled/disabled = " + bfgUtils.isDateEnabled(ktStartTime, ktEndTime) + "KT apiKey1 = " + ktApiKey1 + "KT apiKey2 = " + ktApiKey2);
        boolean enabled = bfgUtils.isDateEnabled(ktStartTime, ktEndTime) && ((ktApiKey1 != null) || (ktApiKey2 != null));
        return enabled;
    }

    /**
     * Reflects only what setup has recorded.
     */
    public boolean isReadyForUpsight() {
        return mReadyForUpsight;
    }

    /**
     * setup runs again on every UDID update, refreshing the static UDID and advertising ID.
     */
    public void notification_bfgudid_updated(NSNotification notification) {

        this.setup();
    }

    /**
     * Starts the same queue service that sendEvent starts after storing an event.
     */
    public void notification_reachability_changed(NSNotification notification) {

        // start the custom event manager service
        Intent i = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
        bfgManager.getBaseContext().startService(i);
    }

    public void notification_startup_settings_updated(NSNotification notification) {

        // Skips setup while bfgUDID is the all-zero string that setup and onStart also reject.
        if (!bfgUtils.bfgUDID().equalsIgnoreCase("0000000000000000000000000000000000000000")) {
            this.setup();
        }
    }

    public void onResume(UpsightSessionContext context, UpsightSessionInfo info) {
    }

    public void onResumed(UpsightContext context) {
    }

    /**
     * On each Upsight session start, the UDID attribute is set only when usable. The rave ID is
     * always set, with the same fallback as in addStandardParamsToTable.
     */
    public void onStart(UpsightSessionContext context, UpsightSessionInfo info) {
        if (!TextUtils.isEmpty(mCurrBFGUDID) && !mCurrBFGUDID.equals("0000000000000000000000000000000000000000")) {
            UpsightUserAttributes.put(context, UPSIGHT_BFGUDID, mCurrBFGUDID);
        }
        String raveID = bfgRaveInternal.sharedInstance().raveId();
        if (TextUtils.isEmpty(raveID)) {
            raveID = "00000000000000000000000000000000";
        }
        UpsightUserAttributes.put(context, UPSIGHT_RAVE, raveID);
    }

    public void onStarted(UpsightContext context) {
    }

    /**
     * doInBackground stores the URL off the main thread. onPostExecute then starts the service on
     * the main thread, so the service always starts after the write has returned.
     */
    protected void sendEvent(final String eventString) {

        final AsyncTask<Void, Void, Void> sendAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                bfgKTCustomEventManager.writeKontagentEventToDatabase(eventString);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // start the custom event manager service
                Intent i = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
                bfgManager.getBaseContext().startService(i);
            }
        };

        sendAsyncTask.execute();
    }
}
