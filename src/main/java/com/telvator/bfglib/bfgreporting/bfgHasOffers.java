package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;
import com.tune.Tune;
import com.tune.TuneDeeplinkListener;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.TuneListener;
import com.tune.ma.application.TuneActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Singleton that reports purchases and custom events to Tune. Reporting works only while the
 * "hasoffers" settings window is open and the background setup thread has finished.
 */
public class bfgHasOffers implements TuneListener {

    private static final String TAG = "bfgHasOffers";

    public static final String ADVERTISER_ID = "YOUR_ADVERTISER_ID";
    public static final String CONVERSION_KEY = "YOUR_CONVERSION_KEY";

    private Tune mMobileAppTracker = null;

    private static bfgHasOffers sInstance = null;

    /**
     * This is set to true only as the last step of the setup thread. Events logged before then are
     * dropped with an error log and are not queued.
     */
    private boolean mTuneSetupIsComplete = false;
    /**
     * Written on the setup thread and read by the deep link callbacks, so every deferred deep link
     * carries the time Tune setup ran.
     */
    private long mTuneLaunchTimeInMillis;

    private static final String HO_PAY_WALL_PURCHASE_EVENT_NAME = "purchased_pay_wall";

    private bfgHasOffers() {
        // this constructor is intentionally empty. Nothing special is needed here.
    }

    /**
     * Removes the observers before clearing the singleton. The next sharedInstance() call builds a
     * new instance and runs setup again.
     */
    public static synchronized void destroy() {
        if (sInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(sInstance);
            sInstance.mMobileAppTracker = null;
            sInstance = null;
        }
    }

    /**
     * Format is raveId + "_" + UDID. When there is no rave id, a fixed run of zeros takes its
     * place, so the id always has two parts, e.g. "000…0_<udid>".
     */
    private String getTuneUserId() {
        String raveId = bfgRaveInternal.sharedInstance().raveId();
        if (TextUtils.isEmpty(raveId)) {
            raveId = "00000000000000000000000000000000";
        }
        return raveId + "_" + bfgUtils.bfgUDID();
    }

    public static void initialize() {
        sharedInstance();
    }

    /**
     * Sends only when enabled, setup is complete and the name is non-null; otherwise it logs an
     * error. If the tracker is null in spite of the other checks, nothing is sent or logged.
     */
    private void logMobileAppTrackingCustomEvent(final String eventName, final List<TuneEventItem> eventItems) {
        if (isEnabled() && mTuneSetupIsComplete && eventName != null) {
            // MAT report
            if (mMobileAppTracker != null) {
                String bfgudid = bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000");
                String raveId = bfgRaveInternal.sharedInstance().raveId();

                if (TextUtils.isEmpty(raveId)) {
                    raveId = "00000000000000000000000000000000";
                }

                // The UDID goes out both as the advertiser ref id and as attribute1. The event
                // name is repeated in attribute3.
                TuneEvent tuneEvent = new TuneEvent(eventName)
                        .withAdvertiserRefId(bfgudid)
                        .withAttribute1(bfgudid)
                        .withAttribute2(raveId)
                        .withAttribute3(eventName)
                        .withDate1(bfgTimeManager.sharedInstance().adjustedDate());

                if(eventItems != null) {
                    tuneEvent.withEventItems(eventItems);
                }

                // The user id is set again before every event, so a rave id that arrives after
                // setup is picked up.
                mMobileAppTracker.setUserId(getTuneUserId());
                mMobileAppTracker.measureEvent(tuneEvent);
            }
        } else {
            bfgLog.e(TAG, String.format(Locale.US,
                    "Unabled to log Tune event '%s' because Tune is not yet enabled", eventName));
        }
    }

    // This method sets up Tune.
    // It's called by sharedInstance(), which gets called by initialize().
    private void setup() {

        // return early if HasOffers is disabled or Tune is already setup
        if (!isEnabled() || (mMobileAppTracker != null)) {
            // Guards repeated calls, such as from the UDID-updated notification. Once a tracker
            // exists it is never re-initialised. While reporting is disabled the tracker stays
            // null, so tuneIsAvailable() stays false.
            return;
        }

        // Initialize Tune
        mMobileAppTracker = Tune.init(bfgManager.getBaseContext(), ADVERTISER_ID, CONVERSION_KEY);

        // The rest of setup runs off the caller's thread, so sharedInstance() returns before Tune
        // is ready.
        Thread tuneSetupThread = new Thread(
                new Runnable() {
                    public void run() {
                        // set user id for tune (used for merging activity data)
                        mMobileAppTracker.setUserId(getTuneUserId());
                        // record the launch time, passed along with deferred deep links
                        mTuneLaunchTimeInMillis = Calendar.getInstance().getTimeInMillis();

                        // The Google advertising id is preferred. ANDROID_ID is sent only when no
                        // advertising id is known. The setting holds 1 when tracking is allowed, so
                        // limit-ad-tracking is on when it is 0.
                        if (bfgUtils.googleAid() != null) {
                            mMobileAppTracker.setGoogleAdvertisingId(bfgUtils.googleAid(), bfgUtils.googleLimitAdTracking() == 0);
                        } else {
                            String ANDROID_ID = Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            mMobileAppTracker.setAndroidId(ANDROID_ID);
                        }

                        // Start and resume the Tune activity tracking for the current activity.
                        if (Tune.getInstance() != null &&
                                bfgManager.getParentViewController() != null) {
                            // Start and resume are replayed for the activity already on screen,
                            // because its real lifecycle calls may have happened before Tune
                            // existed.
                            TuneActivity.onStart(bfgManager.getParentViewController());
                            TuneActivity.onResume(bfgManager.getParentViewController());
                        }

                        // tell Tune to report to the bfg instance of bfgHasOffers
                        mMobileAppTracker.setListener(bfgHasOffers.sharedInstance());

                        // register a Tune deep link listener
                        mMobileAppTracker.registerDeeplinkListener(new TuneDeeplinkListener() {
                            @Override
                            public void didReceiveDeeplink(String deeplink) {
                                //package deeplink info and pass to bfgDeferredDeepLinkTracker
                                bfgDeferredDeepLinkHolder holder = new bfgDeferredDeepLinkHolder(deeplink,
                                        null,
                                        1,
                                        mTuneLaunchTimeInMillis);
                                bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(holder);
                            }

                            @Override
                            public void didFailDeeplink(String errorMessage) {
                                //package deeplink info and pass to bfgDeferredDeepLinkTracker
                                bfgDeferredDeepLinkHolder holder = new bfgDeferredDeepLinkHolder(null,
                                        errorMessage,
                                        1,
                                        mTuneLaunchTimeInMillis);
                                bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(holder);
                            }
                        });

                        // Set last, so tuneIsAvailable() turns true only after the listener and
                        // the deep link listener are registered.
                        mTuneSetupIsComplete = true;
                    }
                }
        );

        tuneSetupThread.start();
    }

    /**
     * Synchronized so only one instance is created. Setup starts before the observers are added.
     */
    public static synchronized bfgHasOffers sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgHasOffers();
            sInstance.setup();

            // Each second argument matches the name of a public notification_* method below.
            // Renaming one of those methods requires changing its string here.
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_on_resume", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_on_pause", "bfg_app_pause", null);
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        }
        return sInstance;
    }


    /**
     * Always sends a "purchase" event. When the purchase location is "paywall" (any case), a
     * second paywall event with the same revenue is also sent.
     */
    private void trackSimplePurchase(double amount, String currency) {
        String bfgudid = bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000");
        String raveId = bfgRaveInternal.sharedInstance().raveId();

        if (TextUtils.isEmpty(raveId)) {
            raveId = "00000000000000000000000000000000";
        }

        if (tuneIsAvailable()) {
            TuneEvent tuneEvent = new TuneEvent("purchase")
                    .withRevenue(amount)
                    .withCurrencyCode(currency)
                    .withAdvertiserRefId(bfgudid)
                    .withAttribute1(bfgudid);
            if (!TextUtils.isEmpty(raveId)) {
                tuneEvent.withAttribute2(raveId);
            }

            mMobileAppTracker.measureEvent(tuneEvent);

            // The location is dereferenced directly, so it must be non-null. The plain purchase
            // event has already been sent by this point.
            boolean isAPaywallPurchase = (bfgGameReporting.sharedInstance().getPurchaseLocation().equalsIgnoreCase("paywall"));

            if (isAPaywallPurchase) {
                TuneEvent paywallPurchase = new TuneEvent(HO_PAY_WALL_PURCHASE_EVENT_NAME)
                        .withRevenue(amount)
                        .withCurrencyCode(currency)
                        .withAdvertiserRefId(bfgudid)
                        .withAttribute1(bfgudid)
                        .withAttribute2(raveId)
                        .withAttribute2(raveId);
                mMobileAppTracker.measureEvent(paywallPurchase);
            }
        } else {
            bfgLog.e(TAG, "Unable to log purchase because Tune is not available.");
        }
    }

    // This method implements TuneListener
    @Override
    public void didFailWithError(JSONObject jsonObject) {
        bfgLog.debug(TAG, "didFailWithError() called with: jsonObject = [" + jsonObject + "]");
    }

    // This method implements TuneListener
    @Override
    public void didSucceedWithData(JSONObject jsonObject) {
        bfgLog.debug(TAG, "didSucceedWithData() called with: jsonObject = [" + jsonObject + "]");
    }

    // This method implements TuneListener
    @Override
    public void enqueuedActionWithRefId(String s) {
        bfgLog.debug(TAG, "enqueuedActionWithRefId() called with: s = [" + s + "]");
    }

    // This method implements TuneListener
    @Override
    public void enqueuedRequest(String s, JSONObject jsonObject) {
        bfgLog.debug(TAG, "enqueuedRequest() called with: s = [" + s + "], jsonObject = [" + jsonObject + "]");
    }

    // This method currently relies on two string values, start_datetime and end_datetime
    // from the "hasoffers" settings.
    public boolean isEnabled() {
        // With no "hasoffers" settings, reporting is off. A missing bound defaults to one year
        // from now in that direction, so a config with only an end date opens the window a year
        // back.
        boolean enabled = false;
        Hashtable hasOffersSettings = (Hashtable) bfgSettings.get("hasoffers");
        if (hasOffersSettings != null) {
            String startDateTime;
            String endDateTime;
            DateFormat dateFormatter = bfgUtils.sharedInstance().getDateFormatterCurrentZone();

            if (hasOffersSettings.containsKey("start_datetime")) {
                startDateTime = (String)hasOffersSettings.get("start_datetime");
            } else {
                Calendar startDate = Calendar.getInstance();
                startDate.set(Calendar.YEAR, startDate.get(Calendar.YEAR) - 1);
                startDateTime = dateFormatter.format(new Date(startDate.getTimeInMillis()));
            }
            if (hasOffersSettings.containsKey("end_datetime")) {
                endDateTime = (String)hasOffersSettings.get("end_datetime");
            } else {
                Calendar endDate = Calendar.getInstance();
                endDate.set(Calendar.YEAR, endDate.get(Calendar.YEAR) + 1);
                endDateTime = dateFormatter.format(new Date(endDate.getTimeInMillis()));
            }
            bfgLog.debug( TAG, "HasOffers info: "+ startDateTime + " " + endDateTime);
            enabled = bfgUtils.isDateEnabled(startDateTime, endDateTime);
        }
        return enabled;
    }

    // Logs a Tune custom event with the given name and no event items.
    public void logMobileAppTrackingCustomEvent(String eventName) {
        logMobileAppTrackingCustomEvent(eventName, null);
    }

    // Logs a Tune custom event. The first element is the event name; each following pair
    // becomes an event item (name, attribute1).
    public void logMobileAppTrackingCustomEvent(String[] eventKeyValuePairs) {
        // Valid input is the name followed by name/value pairs, so the length is odd and at least
        // 3. For example, {"level_up","level","5"} gives one item "level" with attribute1 "5"; a
        // length of 4 throws.
        int numExpectedKvps = 3;
        // validate the provided paramaters: they must be
        // a list of odd-numbered elements that is at least size three
        if ((eventKeyValuePairs == null) ||
                ((eventKeyValuePairs.length < numExpectedKvps) ||
                        (eventKeyValuePairs.length % 2 != 1))) {
            throw new IllegalArgumentException("Invalid number of parameters provided");
        }

        String eventName = eventKeyValuePairs [0];

        List<TuneEventItem> tuneEventItems = new ArrayList<>();

        // The odd length guarantees i + 1 is always in range.
        for (int i = 1; i < eventKeyValuePairs.length; i = i + 2) {
            TuneEventItem currentItem = new TuneEventItem(eventKeyValuePairs[i]);
            currentItem.withAttribute1(eventKeyValuePairs[i + 1]);
            tuneEventItems.add(currentItem);
        }

        logMobileAppTrackingCustomEvent(eventName, tuneEventItems);
    }

    /****************************************************************************************
     * Notification methods                                                                 *
     ****************************************************************************************/

    // Called when the bfgUDID has been updated.
    public void notification_bfgudid_updated(NSNotification notification) {
        // setup() does nothing once a tracker exists. This only takes effect when Tune was not yet
        // initialised, for example when reporting was disabled earlier.
        bfgLog.debug(TAG, "bfgUDID was updated.");

        //regenerate Tune as necessary
        setup();
    }

    // This listener callback is necessary as Android-specific apparatus for Tune's usage of
    // onPause. Its counterpart is notification_on_resume.
    public void notification_on_pause(NSNotification notification) {
        // Only onStop is forwarded on pause. The resume handler replays both onStart and onResume.
        if (Tune.getInstance() != null &&
                bfgManager.getParentViewController() != null) {
            TuneActivity.onStop(bfgManager.getParentViewController());
        }
    }

    // This listener callback is necessary as Android-specific apparatus for Tune's usage of
    // onResume. Its counterpart is notification_on_pause.
    public void notification_on_resume(NSNotification note) {
        // The user id and listener are re-applied on each resume so that id changes during the
        // pause are reflected.
        if(mMobileAppTracker != null){
            mMobileAppTracker.setUserId(getTuneUserId());
            mMobileAppTracker.setListener(bfgHasOffers.sharedInstance());
        }

        Activity context = bfgManager.getParentViewController();
        if (Tune.getInstance() != null && context != null) {
            bfgLog.debug(TAG, "Processing Tune onStart + onResume");
            TuneActivity.onStart(context);
            TuneActivity.onResume(context);
        }
    }

    // Reports a verified purchase to Tune.
    public void notification_verification_succeeded(NSNotification n) {
        // fetch the data
        String productId = (String) n.getObject();
        // info may be null. In that case only an override price can be reported, and the currency
        // is "".
        Hashtable<String, Object> info = bfgPurchase.sharedInstance().productInformation(productId);
        String amount = null;
        String price = info != null ? (String) info.get("priceDouble") : null;
        String microPrice = info != null ? (String) info.get("priceMicros") : null;
        String currency = info != null ? (String) info.get("currency") : "";
        String overridePrice = bfgSettings.getString("reporting_price_override", null);

        // Only ONE of the following will ever get set
        if (overridePrice != null) {
            amount = overridePrice;
            trackSimplePurchase(Double.parseDouble(amount), currency);
        } else if (microPrice != null) {
            amount = microPrice;
            trackSimplePurchase(Double.parseDouble(amount)/1000000, currency);
        } else if (price != null) {
            amount = price;
            trackSimplePurchase(Double.parseDouble(amount), currency);
        }
    }


    /**
     * Check if HasOffers is enabled and available for reporting events.
     *
     * Even if HasOffers is enabled, it still may not be available immediately after app startup
     * while the setup thread has not yet finished.
     */
    public boolean tuneIsAvailable() {
        // isEnabled() re-reads the settings on every call, so a purchase can become unreportable
        // once the configured window ends.
        return (mMobileAppTracker != null && isEnabled() && mTuneSetupIsComplete);
    }
}
