/*
 * Fetches interstitial scenarios from a scenario service, caches their images through a Volley
 * queue backed by a disk cache, and presents at most one of them at a time through
 * bfgInterstitialActivity. showPlacement records the presenting placement and starts a 5-second
 * expiration timer. It then calls the private cachePlacement, which waits for a game token and a
 * rave id, requests the scenario JSON, resolves its localized fields and downloads every asset
 * before reporting completion. The presenting fields and mPresentingId are shared between Volley
 * callbacks, the timer thread and the activity callbacks, mostly under mInterstitialManagerLock.
 * clearPresenting bumps mPresentingId so that callbacks from an abandoned fetch can tell they are
 * stale. initialize must run before any fetch because it creates the request queue, and the
 * activity reports user actions through the Manager callbacks, most of which log tracking and end
 * the presentation.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgPlacementsDebugUI;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facade for interstitial functionality.
 */
public class bfgInterstitialManager implements bfgInterstitialActivity.Manager, bfgPlacementsInternal.PlacementProvider {

    /**
     * Callback for the public cachePlacement; both methods receive the placement name that was
     * passed in, not a scenario.
     */
    public interface CacheListener {
        void onCompletion(String placement);
        void onError(String placement, Exception e);
    }

    /**
     * Callback for showPlacement. onError is given the placement currently presenting, which
     * differs from the requested one when a show is rejected because another placement is already
     * showing.
     */
    public interface PlacementListener {
        void onError(String placement, Exception exception);
        void onShown(String placement);
        void onClicked(String placement);
        void onDismissed(String placement);
    }

    private final static String TAG = "bfgInterstitialManager";
    private final static String DEFAULT_INTERSTITIAL_SERVER_URL = "https://scenario.service.example/scenario/v1/scenario";

    private static final String CACHE_CONTROL_HEADER = "Cache-Control";
    /**
     * Used only as the max-age for image responses that arrive without a Cache-Control header;
     * server-supplied headers are left untouched.
     */
    private static final int DEFAULT_CACHE_HEADER_EXPIRATION_S = 259200; // 3 days
    /**
     * Size budget for the DiskBasedCache created in initialize: 15 * 1024 * 1024 = 15,728,640
     * bytes.
     */
    private static final int DISK_CACHE_SIZE = 15 * 1024 * 1024; // 15 MB
    /**
     * Per-image socket timeout; image requests are made with zero retries.
     */
    private static final int IMAGE_DOWNLOAD_TIMEOUT_MS = 30 * 1000; // 30 seconds
    /**
     * The scenario and all of its assets must arrive within this window or the show is cancelled.
     * The same value, divided to 5, is reported as timeOutSeconds in every error log, whatever the
     * error.
     */
    private static final int SHOW_TIMEOUT_MS = 5 * 1000; // 5 seconds
    /**
     * Used both as the request timeout of the transition POST and as the limit on the blocking
     * wait for its response.
     */
    private static final int TRANSITION_EVENT_TIMEOUT_MS = 10 * 1000; // 10 seconds

    /**
     * Created eagerly when the class loads; the static entry points reach all instance state
     * through it.
     */
    private static bfgInterstitialManager sSharedInstance = new bfgInterstitialManager();

    /**
     * Null until initialize runs. cachePlacement, downloadAllGraphicAssets and
     * TransitionDispatchService all add requests to it, so initialize has to be called first.
     */
    private RequestQueue mRequestQueue;


    /**
     * Last tracking param whose clicked value was nonzero, set by handleTracking and returned by
     * lastClickedTracking. It is not reset when a presentation ends, so it survives across
     * placements.
     */
    private bfgInterstitialTrackingParams mLastClickedParam;

    // Access guarded by mInterstitialManagerLock
    private Object mInterstitialManagerLock = new Object();
    /**
     * Non-null only while a show is waiting for its scenario. It becomes null when it fires or is
     * cancelled, and onScenarioFetched treats a non-null timer as meaning the show has not timed
     * out yet.
     */
    private Timer mShowExpirationTimer;


    // State of the placement that is currently presenting.
    // It may be true that mPresentingPlacement != null but mPresentingActivity == null in which case
    // the interstitial is loading or pending display.
    private String mPresentingPlacement = null;
    /**
     * Set by the fetch's onCompletion once every image is cached. It is handed to the activity
     * either at that point or later in attachPresentingActivity, whichever comes second.
     */
    private bfgInterstitialScenarioParam mPresentingScenario = null;
    /**
     * Null while the scenario is still loading or before the activity launched by showView has
     * attached itself.
     */
    private bfgInterstitialActivity mPresentingActivity = null;
    private PlacementListener mPresentingListener = null;
    /**
     * Generation counter for shows. Each fetch captures its value at start, and clearPresenting
     * increments it. For example, a fetch starting at 3 that times out leaves the counter at 4, so
     * its late onCompletion compares 3 with 4 and is discarded as cancelled.
     */
    private int mPresentingId = 0;


    /**
     * This is a singleton, use getInstance instead
     */
    private bfgInterstitialManager() {
    }

    /**
     * Listener for the progress of an internal scenario fetch
     */
    private interface InternalCacheListener {
        /**
         * Called when the scenario has been fetched from the server and all image assets are fully cached
         * @param scenario The scenario object
         */
        void onCompletion(bfgInterstitialScenarioParam scenario);

        /**
         * Called when the method being monitored has been aborted for any reason
         * @param e Exception referencing the reason for cancellation
         */
        void onError(Exception e);

        /**
         * Called when the scenario has been fetched but not yet downloaded
         * @return true to continue with downloading the assets, false to abort
         */
        boolean onScenarioFetched();
    }

    /**
     * Attaches the activity that displays the current placement. If no activity is attached yet and a placement
     * is presenting, pauses the app and presents the scenario if it has already been loaded.
     *
     * @param activity the latest activity
     */
    protected static void attachPresentingActivity(bfgInterstitialActivity activity) {
        // Accepts only the first activity while a placement is pending; an attach while another
        // activity is already attached, or with nothing presenting, does nothing. Other placements
        // are suppressed and the app paused before anything is shown.
        if (sSharedInstance.mPresentingActivity == null && sSharedInstance.mPresentingPlacement != null) {
            bfgPlacements.sharedInstance().setSuppressPlacement(true);
            bfgManager.pauseApp();

            sSharedInstance.mPresentingActivity = activity;
            // If the scenario has not arrived yet, the fetch's onCompletion in showPlacement
            // presents it later through mPresentingActivity.
            if (sSharedInstance.mPresentingScenario != null) {
                activity.presentWithScenario(sSharedInstance.mPresentingScenario);
            }
        }
    }

    /**
     * Downloads placement data for scenario from the server and caches its image assets.
     *
     * @param placement Scenario placement (e.g. "NewSale")
     */
    public static void cachePlacement(final String placement, final CacheListener listener) {
        // Adapts the public listener to the internal one. onScenarioFetched always returns true,
        // so assets are always downloaded, and no presenting state is touched, making this a pure
        // prefetch.
        sSharedInstance.cachePlacement(placement, new InternalCacheListener() {
            @Override
            public boolean onScenarioFetched() {
                return true;
            }

            @Override
            public void onCompletion(bfgInterstitialScenarioParam scenario) {
                if (listener != null) {
                    listener.onCompletion(placement);
                }
            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onError(placement, e);
                }
            }
        });
    }

    /**
     * Downloads placement data for scenario from the server and caches its image assets.
     *
     * @param placement                  Scenario placement (e.g. "NewSale")
     * @param internalCacheListener      a listener instance called when the scenario is downloaded
     */
    private void cachePlacement(final String placement, final InternalCacheListener internalCacheListener) {
        // The scenario request needs both a game token and a rave id, so it waits for the token
        // first and then for the rave id. A token failure is passed straight to the listener's
        // onError.
        bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
            @Override
            public void onCompletion(final String gameToken) {
                bfgRaveInternal.sharedInstance().waitForRaveId(new bfgRaveInternal.RaveIdListener() {
                    @Override
                    public void onComplete(String raveId) {
                        synchronized (mInterstitialManagerLock) {
                            // The base URL can be overridden through the bfg_interstitial_service
                            // setting.
                            String serviceBaseURL = bfgSettings.getString("bfg_interstitial_service", DEFAULT_INTERSTITIAL_SERVER_URL);
                            // Builds a GET URL such as
                            // base?user=R:raveid&gametoken=T&placement=NewSale&timezone=America/New_York
                            // from the rave id, token, placement and device time zone id.
                            String serviceURL = String.format(
                                    "%s"
                                            + "?user=%s:raveid"
                                            + "&gametoken=%s"
                                            + "&placement=%s"
                                            + "&timezone=%s",
                                    serviceBaseURL,
                                    raveId,
                                    gameToken,
                                    placement,
                                    TimeZone.getDefault().getID());
                            // The response is handled under the lock. A missing "language" key
                            // aborts with an error that goes to both the listener and error
                            // reporting, because localized fields cannot be resolved without it.
                            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, serviceURL, null,

                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            synchronized (mInterstitialManagerLock) {
                                                String language;
                                                try {
                                                    language = response.getString("language");
                                                } catch (JSONException e) {
                                                    if (internalCacheListener != null) {
                                                        internalCacheListener.onError(e);
                                                    }
                                                    logErrorWithException(placement, e);
                                                    return;
                                                }
                                                // Resolve the localized fields to the language of the response.
                                                bfgInterstitialManager.flattenJSON(response, language);
                                                Gson gson = new Gson();
                                                // Gson maps the flattened JSON onto the scenario
                                                // class. conformsToRequirements then decides whether
                                                // the scenario is usable before any asset is
                                                // requested.
                                                final bfgInterstitialScenarioParam scenario = gson.fromJson(response.toString(), bfgInterstitialScenarioParam.class);
                                                if (!scenario.conformsToRequirements()) {
                                                    Exception e = new Exception("Scenario failed to conform to requirements");
                                                    if (internalCacheListener != null) {
                                                        internalCacheListener.onError(e);
                                                    }
                                                    logErrorWithException(placement, e);
                                                } else {
                                                    // onScenarioFetched is the point where the download
                                                    // can be vetoed. A null listener always proceeds,
                                                    // while showPlacement's listener returns false when
                                                    // its show is stale or placements are suppressed, so
                                                    // no images are fetched in those cases.
                                                    if (internalCacheListener == null || internalCacheListener.onScenarioFetched()) {
                                                        downloadAllGraphicAssets(scenario, internalCacheListener, placement);
                                                    }
                                                }
                                            }
                                        }
                                    },

                                    new Response.ErrorListener() {
                                        // Network and HTTP failures go only to the listener;
                                        // unlike parse failures, they are not passed to
                                        // logErrorWithException here.
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            if (internalCacheListener != null) {
                                                internalCacheListener.onError(error);
                                            }
                                        }
                                    }
                            ) {
                                // Adds a Basic Authorization header built from a fixed
                                // client-credential string. NO_WRAP keeps the Base64 output on one
                                // line with no trailing newline, which a header value requires.
                                @Override
                                public Map getHeaders() throws AuthFailureError {
                                    Map headers = new HashMap();
                                    headers.put("Authorization", "Basic " + Base64.encodeToString("SCENARIO_CLIENT_ID:SCENARIO_CLIENT_SECRET".getBytes(), Base64.NO_WRAP));
                                    return headers;
                                }
                            };

                            // 5000 ms timeout, zero retries and no backoff, so a single slow
                            // attempt fails the fetch.
                            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0));
                            // Kept out of the disk cache so that every fetch asks the server for a
                            // fresh scenario.
                            jsonRequest.setShouldCache(false);
                            mRequestQueue.add(jsonRequest);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                if (internalCacheListener != null) {
                    internalCacheListener.onError(e);
                }
            }
        });
    }

    /**
     * Cancels the pending or visible presentation and does nothing when none exists. Incrementing
     * mPresentingId invalidates in-flight fetch callbacks. With an attached activity,
     * endPresentation asks it to close and the fields are cleared later in
     * detachPresentingActivity; without one, they are cleared here. The lock is reentrant, so the
     * timer task can call this while already holding it.
     */
    private void clearPresenting()
    {
        // Must be synchronized with the show expiration timer thread
        synchronized (mInterstitialManagerLock) {
            if (mPresentingPlacement != null) {
                mPresentingId++;

                if (mShowExpirationTimer != null) {
                    mShowExpirationTimer.cancel();
                    mShowExpirationTimer = null;
                }
                if (mPresentingActivity != null) {
                    mPresentingActivity.endPresentation();
                } else {
                    mPresentingPlacement = null;
                    mPresentingScenario = null;
                    mPresentingListener = null;
                }
            }
        }
    }

    /**
     * Only the activity that attached can clear the state. It undoes attachPresentingActivity by
     * resuming the app and lifting placement suppression, and it resets the presenting fields.
     */
    protected static void detachPresentingActivity(bfgInterstitialActivity activity) {
        if (activity == sSharedInstance.mPresentingActivity) {
            sSharedInstance.mPresentingActivity = null;

            sSharedInstance.mPresentingPlacement = null;
            sSharedInstance.mPresentingScenario = null;
            sSharedInstance.mPresentingListener = null;
            bfgManager.resumeApp();
            bfgPlacements.sharedInstance().setSuppressPlacement(false);
        }
    }

    /**
     * Attempts to download graphic assets from scenario data. Local cache will serve assets
     * if and only if they have been recently downloaded.
     *
     * @param scenario            scenario param with content for dialog
     * @param internalCacheListener object to notify when download completes or fails
     * @param placementKey               placement key for scenario
     */
    private void downloadAllGraphicAssets(final bfgInterstitialScenarioParam scenario, final InternalCacheListener internalCacheListener, final String placementKey) {

        // Every image URL the scenario refers to; each one must be downloaded before the scenario
        // counts as cached.
        List<String> allImageLinks = scenario.allAssets();

        // Outstanding requests keyed by URL; the map becoming empty is the signal that every asset
        // is in. A URL listed twice maps to a single entry, because put replaces the first
        // request, so it is queued only once.
        final Map<String, ImageRequest> loadRequests = new HashMap<>();
        for (final String assetUrl : allImageLinks) {
            ImageRequest imageRequest = new ImageRequest(assetUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            // Each success stores the bitmap in the scenario and removes its URL.
                            // The response that empties the map fires onCompletion exactly once.
                            synchronized (mInterstitialManagerLock) {
                                scenario.cacheImage(assetUrl, bitmap);
                                loadRequests.remove(assetUrl);
                                if (loadRequests.size() == 0 && internalCacheListener != null) {
                                    internalCacheListener.onCompletion(scenario);
                                }
                            }
                        }
                    },
                    0, 0,
                    Bitmap.Config.ARGB_8888,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //A different request already associated with this scenario may have already failed and been processed.
                            synchronized (mInterstitialManagerLock) {
                                // The first failure removes its own URL, cancels all remaining
                                // requests, clears the map and reports once. Because the map is
                                // then empty, any later error, or an error after every image has
                                // succeeded, falls through without another report.
                                if (loadRequests.size() != 0) {
                                    loadRequests.remove(assetUrl);
                                    for (Map.Entry<String, ImageRequest> imageRequestEntry : loadRequests.entrySet()) {
                                        imageRequestEntry.getValue().cancel();
                                    }
                                    loadRequests.clear();

                                    if (internalCacheListener != null) {
                                        internalCacheListener.onError(error);
                                    }
                                    logErrorWithException(placementKey, error);
                                }
                            }
                        }
                    }
            ) {
                // Runs before Volley's superclass parse builds the cache entry from the headers.
                // Injecting max-age=259200 therefore makes images without Cache-Control stay in
                // the disk cache for three days instead of being treated as uncacheable.
                @Override
                protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                    // Overriding parseNetworkResponse allows us to set a default expiration time if one is not provided by the server.
                    if (response.headers.get(CACHE_CONTROL_HEADER) == null) {
                        String cacheControlValue = "max-age=" + DEFAULT_CACHE_HEADER_EXPIRATION_S;
                        response.headers.put(CACHE_CONTROL_HEADER, cacheControlValue);
                    }
                    return super.parseNetworkResponse(response);
                }
            };

            // 30-second socket timeout and zero retries for each image.
            imageRequest.setRetryPolicy(new DefaultRetryPolicy(IMAGE_DOWNLOAD_TIMEOUT_MS, 0, 0));
            loadRequests.put(assetUrl, imageRequest);
        }

        // Requests are queued only after the map is fully built, so a quick response can never see
        // a partly filled map, reach size zero early and report completion too soon.
        for (ImageRequest request : loadRequests.values()) {
            mRequestQueue.add(request);
        }
    }

    /**
     * Overwrites internationalized text fields with value of one specified by userLanguageCode
     *
     * @param json             json object representing a translatable scenario
     * @param userLanguageCode Language code of preferred localization
     */
    private static void flattenJSON(JSONObject json, String userLanguageCode) {

        // Makes two passes over the top-level keys: the first replaces translation objects, the
        // second recurses into objects found inside arrays. For example, with language "fr",
        // {"title":{"en":"Sale","fr":"Solde"}} becomes {"title":"Solde"}. Plain nested objects
        // without the language key are neither changed nor descended into.
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                final JSONObject jsonObject = json.get(key) instanceof JSONObject ? (JSONObject) json.get(key) : null;
                // An object that contains a userLanguageCode key is treated as a set of translations
                // and replaced by the translation for userLanguageCode.
                if (jsonObject != null && jsonObject.has(userLanguageCode) && jsonObject.get(userLanguageCode) != null) {
                    json.put(key, jsonObject.get(userLanguageCode));
                }
            } catch (JSONException e) {
                // A failure on one key is logged, and the loop carries on with the remaining keys.
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }

        // This pass sees the values already replaced by the first pass, so a translation that
        // resolves to an array is also walked.
        final Iterator<String> arrayKeys = json.keys();
        while (arrayKeys.hasNext()) {
            final String key = arrayKeys.next();
            try {
                final JSONArray jsonArray = json.get(key) instanceof JSONArray ? (JSONArray) json.get(key) : null;
                if (jsonArray != null) {
                    for (int index = 0; index < jsonArray.length(); index++) {
                        // Array elements that are not objects, such as strings, numbers or nested
                        // arrays, are skipped; each object element is flattened recursively with
                        // the same language code.
                        final JSONObject jsonObject = jsonArray.get(index) instanceof JSONObject ? (JSONObject) jsonArray.get(index) : null;
                        if (jsonObject != null) {
                            flattenJSON(jsonObject, userLanguageCode);
                        }
                    }
                }
            } catch (JSONException e) {
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }
    }

    /**
     * Facade getter
     *
     * @return The singleton object
     */
    public static bfgInterstitialManager getInstance() {
        return sSharedInstance;
    }

    /**
     * Logs tracking data to reporting. Clicked items are remembered as the last clicked tracking
     * and reported to the presenting listener.
     *
     * @param trackingParam tracking params object
     */
    private void handleTracking(bfgInterstitialTrackingParams trackingParam) {

        // A null param is ignored. A nonzero clicked value counts as a click, which is remembered
        // and forwarded to the presenting listener. Every non-null param is sent to reporting,
        // whether or not it was clicked.
        if (trackingParam != null) {
            if (trackingParam.clicked != 0) {
                mLastClickedParam = trackingParam;

                if (mPresentingListener != null) {
                    mPresentingListener.onClicked(mPresentingPlacement);
                }
            }

            bfgReporting.sharedInstance().logTracking(trackingParam);
        }
    }

    /**
     * Initializes the singleton instance's fields. This method creates and starts the request queue
     * along with its disk cache.
     */
    public synchronized static void initialize() {
        Context context = bfgManager.getBaseContext();

        // Images are cached in a bfginterstitials subfolder of the app cache directory, which
        // keeps them apart from other cached files.
        String cacheDirPath = context.getCacheDir().getAbsolutePath() + "/bfginterstitials";
        DiskBasedCache diskCache = new DiskBasedCache(new File(cacheDirPath), DISK_CACHE_SIZE);
        BasicNetwork network = new BasicNetwork(new HurlStack());

        // Builds its own queue from the disk cache and a HurlStack network instead of using a
        // default queue, so the 15 MB limit and directory apply.
        sSharedInstance.mRequestQueue = new RequestQueue(diskCache, network);

        // The observer is registered by method name, so handleTokenChangeNotification must stay
        // public and keep its name and its single NSNotification parameter.
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().addObserver(
                    sSharedInstance,
                    "handleTokenChangeNotification",
                    "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION",
                    null
            );
        }

        // Starting the queue launches its dispatcher threads; requests added before this would
        // only be queued, not executed.
        sSharedInstance.mRequestQueue.start();

        // Registers this instance as a placements provider, which routes placement calls into
        // logPlacement, isEnabled and isPresenting.
        bfgPlacementsInternal.registerProvider(sSharedInstance);

        // A missing game service id is only logged here; isEnabled is what reports the manager as
        // disabled.
        if (bfgGameTokenManager.getGameServiceId() == null) {
            bfgLog.i(TAG, "Disabled, no game service id");
        }
    }

    /**
     * Returns true only when fetchId still matches the current generation. On a mismatch, the
     * caller's own listener gets a "Placement cancelled" error naming whatever placement is
     * presenting now, which may be null.
     */
    private boolean isShowingInSync(int fetchId, PlacementListener listener)
    {
        boolean inSync = false;

        // Must be synchronized with the show expiration
        synchronized (mInterstitialManagerLock) {
            if (fetchId != mPresentingId) {
                if (listener != null) {
                    listener.onError(mPresentingPlacement, new Exception("Placement cancelled"));
                }
            } else {
                inSync = true;
            }
        }

        return inSync;
    }

    /**
     * Getter method to return the last clicked tracking param.
     *
     * @return the last clicked item's tracking param
     */
    public static bfgInterstitialTrackingParams lastClickedTracking() {
        return sSharedInstance.mLastClickedParam;
    }

    /**
     * A null exception is logged with an empty message. An exception without a message falls back
     * to toString, which at least includes the class name.
     */
    private static void logErrorWithException(String placementKey, Exception e) {

        if (e == null) {
            logErrorWithMessage(placementKey, "");
        } else {
            String errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
            logErrorWithMessage(placementKey, errorMessage);
        }
    }

    /**
     * Hashtable rejects null values, which is why a null message is replaced with an empty string
     * before it is stored.
     */
    private static void logErrorWithMessage(String placementKey, String errorMessage) {
        bfgLog.e("bfgInterstitialManager", "Logging error for " + placementKey + " error = " + errorMessage);

        Hashtable<String, Object> error = new Hashtable<>();
        error.put("channelSource", "BFinterstitials");
        error.put("placementName", placementKey);
        error.put("message", errorMessage == null ? "" : errorMessage);
        // Always reports 5, the show window in seconds, whatever the kind of error.
        error.put("timeOutSeconds", (int) (SHOW_TIMEOUT_MS / 1000));

        bfgReporting.sharedInstance().logGenericError("interstitialError", error);
    }

    /**
     * Fetches and shows a placement, logging progress and errors to the provided listener.
     * @param placement Name of placement
     * @param listener If non null, listener for the display
     */
    public static void showPlacement(final String placement, final PlacementListener listener) {
        // The public entry point never defers the placement when placements are suppressed; it
        // just reports the error.
        sSharedInstance.showPlacement(placement, false, listener);
    }

    /**
     * Fetches and shows a placement, logging progress and errors to the provided listener.
     * @param placement Name of placement
     * @param deferOnSuppressed If true, the placement is deferred when placements are suppressed.
     * @param listener If non null, listener for the display
     */
    private void showPlacement(final String placement, final boolean deferOnSuppressed, final PlacementListener listener) {
        // Only one placement can be presenting or loading at a time. A rejected call reports the
        // placement already showing, not the one it asked for, and does not disturb the current
        // show.
        if (mPresentingPlacement != null) {
            bfgLog.e(TAG, "Attempted to show " + placement + " while " + mPresentingPlacement + " is showing");
            if (listener != null) {
                listener.onError(mPresentingPlacement, new Exception("Already showing " + mPresentingPlacement));
            }
            return;
        }

        // Set before the fetch starts so that isPresenting reports true for the whole download.
        mPresentingPlacement = placement;
        mPresentingListener = listener;
        // Captures the generation so that every callback of this fetch can check whether it is
        // still current.
        final int fetchId = mPresentingId;

        synchronized (mInterstitialManagerLock) {
            // Each show gets its own Timer thread. If no scenario arrives within 5 seconds, the
            // task clears the presentation and reports a timeout.
            mShowExpirationTimer = new Timer();
            mShowExpirationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, must be synchronized with the callers of clearPresenting
                    synchronized (mInterstitialManagerLock) {
                        // Nulled before clearPresenting so that the timer is not cancelled from
                        // inside its own task. This also marks the show as timed out for
                        // onScenarioFetched, and clearPresenting's generation bump makes later
                        // fetch callbacks stale.
                        mShowExpirationTimer = null;
                        clearPresenting();

                        Exception e = new Exception(String.format("Interstitial timed out after %ss", SHOW_TIMEOUT_MS / 1000));
                        logErrorWithMessage(placement, e.getMessage());

                        if (mPresentingListener != null) {
                            mPresentingListener.onError(mPresentingPlacement, e);
                        }
                    }
                }
            }, SHOW_TIMEOUT_MS);

            // These callbacks run later on Volley's delivery thread. Each one re-checks the
            // generation under the lock before touching presenting state.
            cachePlacement(placement, new InternalCacheListener() {
                @Override
                public void onCompletion(bfgInterstitialScenarioParam scenario) {
                    synchronized (mInterstitialManagerLock) {
                        // The timer is cancelled even when the result is stale, because it belongs
                        // to the show that is current at this moment.
                        if (mShowExpirationTimer != null) {
                            mShowExpirationTimer.cancel();
                            mShowExpirationTimer = null;
                        }
                        if (isShowingInSync(fetchId, listener)) {
                            mPresentingScenario = scenario;
                            // If the activity has not attached yet, attachPresentingActivity
                            // presents mPresentingScenario when it arrives.
                            if (mPresentingActivity != null) {
                                mPresentingActivity.presentWithScenario(scenario);
                            }
                            if (mPresentingListener != null) {
                                mPresentingListener.onShown(mPresentingPlacement);
                            }
                        }
                    }
                }

                // Called when the scenario has been fetched but not yet downloaded
                @Override
                public boolean onScenarioFetched() {
                    synchronized (mInterstitialManagerLock) {
                        if (isShowingInSync(fetchId, listener)) {
                            // When placements are suppressed, the show is abandoned: it is
                            // optionally deferred so bfgPlacementsInternal can retry it later, the
                            // error is reported, the state is cleared, and the return of false
                            // skips the asset download.
                            if (bfgPlacementsInternal.getSuppressPlacement()) {
                                bfgLog.debug(TAG, "Placements suppressed, not showing " + placement);
                                if (deferOnSuppressed) {
                                    bfgPlacementsInternal.deferPlacement(placement, sSharedInstance);
                                }
                                if (mPresentingListener != null) {
                                    mPresentingListener.onError(mPresentingPlacement, new Exception("Placements suppressed"));
                                }
                                clearPresenting();
                            } else {
                                //If it hasn't timed out at this stage then show.
                                if (mShowExpirationTimer != null) {
                                    bfgManager.sharedInstance().showView(bfgInterstitialActivity.class);
                                }
                                return true;
                            }
                        }
                        // A stale or suppressed show returns false so that no assets are
                        // downloaded for it.
                        return false;
                    }
                }

                @Override
                public void onError(Exception e) {
                    synchronized (mInterstitialManagerLock) {
                        if (isShowingInSync(fetchId, listener)) {
                            // clearPresenting may reset the presenting state, keep the listener to report the error
                            PlacementListener presentingListener = mPresentingListener;
                            String presentingPlacement = mPresentingPlacement;
                            // Errors for a current show end it. Stale errors are already reported
                            // through isShowingInSync, so they are not reported again here.
                            clearPresenting();
                            if (presentingListener != null) {
                                presentingListener.onError(presentingPlacement, e);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void didRequestDismissal(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParam) {
        // Tracking is logged before the presentation is cleared, so handleTracking can still reach
        // the presenting listener for a click.
        handleTracking(trackingParam);
        if (sSharedInstance.mPresentingListener != null) {
            sSharedInstance.mPresentingListener.onDismissed(sSharedInstance.mPresentingPlacement);
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenAppStore(bfgInterstitialActivity activity, String URL, bfgInterstitialTrackingParams trackingParam) {
        // Tracks the action, navigates to the store URL when one is present, and always ends the
        // presentation, even when the URL is empty.
        handleTracking(trackingParam);

        if (!TextUtils.isEmpty(URL)) {
            bfgManager.sharedInstance().navigateToURL(URL);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
    }

    @Override
    public void didRequestOpenDeepLink(bfgInterstitialActivity activity, String deepLinkURL, bfgInterstitialTrackingParams trackingParam) {
        handleTracking(trackingParam);

        if (!TextUtils.isEmpty(deepLinkURL)) {
            // The deep link opens through an ACTION_VIEW intent started from the interstitial
            // activity. If no app can handle it, the failure is only logged and the presentation
            // still ends.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkURL));
            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                bfgLog.e(TAG, "Deep linking failed for " + mPresentingPlacement + " URL:" + deepLinkURL);
            }
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
    }

    @Override
    public void didRequestOpenExternalURL(bfgInterstitialActivity activity, String URL, bfgInterstitialTrackingParams trackingParam) {
        handleTracking(trackingParam);

        if (!TextUtils.isEmpty(URL)) {
            final Uri externalUri = Uri.parse(URL);
            String finalURL = externalUri.toString();

            // Append an identifying query parameter: the Google advertising id, else the unique identifier.
            if (bfgUtils.googleAid() != null) {
                finalURL = externalUri.buildUpon().appendQueryParameter("google_aid", bfgUtils.googleAid()).toString();
            } else if (bfgUtils.getUniqueIdentifier() != null) {
                finalURL = externalUri.buildUpon().appendQueryParameter("android_id", bfgUtils.getUniqueIdentifier()).toString();
            } else {
                bfgLog.e(TAG, "Unable to add identifying query parameter to external url.");
            }

            ((bfgManagerInternal) bfgManager.sharedInstance()).navigateToURL(finalURL, true);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
    }

    @Override
    public void didRequestOpenInternalURL(bfgInterstitialActivity activity, String URL, bfgInterstitialTrackingParams trackingParam) {
        // Internal URLs open in the library's own web browser view rather than an external app.
        handleTracking(trackingParam);

        if (!TextUtils.isEmpty(URL)) {
            bfgManager.sharedInstance().showWebBrowser(URL);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
    }

    @Override
    public void didRequestOpenReferralURL(bfgInterstitialActivity activity, String URL, bfgInterstitialTrackingParams trackingParam) {
        handleTracking(trackingParam);

        if (!TextUtils.isEmpty(URL)) {
            // Referral URLs take the same navigateToURL path as app-store links.
            bfgManager.sharedInstance().navigateToURL(URL);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
    }

    @Override
    public void didRequestOpenSurvey(bfgInterstitialActivity activity, String URL, bfgInterstitialTrackingParams trackingParam) {
        handleTracking(trackingParam);

        if (!TextUtils.isEmpty(URL)) {
            // The survey URL is extended with rave id, UDID, play session id and Android id,
            // followed by one advertising id.
            String raveId = bfgRave.sharedInstance().currentRaveId();
            String udid = bfgUtils.bfgUDID();
            String sessionId = ((bfgManagerInternal) bfgManagerInternal.sharedInstance()).playSessionId;
            String androidId = bfgUtils.getUniqueIdentifier();
            /*
             advertising id can be a google id or amazon id. The parameter key tells the receiver
                which type of advertising id was passed
             */
            String googleId = bfgUtils.googleAid();
            String amazonId = bfgUtils.amazonAid();
            // The key tells the receiver which kind of id was sent: a non-empty Google id is sent
            // as googleAdvertisingId, and otherwise the Amazon id is sent as amazonAdvertisingId.
            String advertisingIdKey = !TextUtils.isEmpty(googleId) ? "googleAdvertisingId" : "amazonAdvertisingId";

            Uri.Builder parameterizedSurveyURLBuilder = Uri.parse(URL).buildUpon();
            parameterizedSurveyURLBuilder
                    .appendQueryParameter("raveID", raveId)
                    .appendQueryParameter("BFGUDID", udid)
                    .appendQueryParameter("sessionID", sessionId)
                    .appendQueryParameter("androidId", androidId)
                    .appendQueryParameter(advertisingIdKey, !TextUtils.isEmpty(googleId) ? googleId : amazonId);
            Uri parameterizedSurveyURL = parameterizedSurveyURLBuilder.build();

            bfgManager.sharedInstance().showWebBrowser(parameterizedSurveyURL.toString());
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }

        clearPresenting();
    }

    @Override
    public void didRequestPayloadDelivery(bfgInterstitialActivity activity, String payload) {
        // Broadcasts the payload as a notification with no delay. Unlike the other callbacks, it
        // logs no tracking and leaves the presentation running.
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if(nc != null && payload != null) {
            final NSNotification deliveryPayload = NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_PAYLOAD", payload);
            nc.postNotification(deliveryPayload, 0L);
        }
    }

    @Override
    public void didRequestPurchase(bfgInterstitialActivity activity, String productID, bfgInterstitialTrackingParams trackingParam) {
        handleTracking(trackingParam);

        if (!TextUtils.isEmpty(productID)) {
            if (bfgPurchase.sharedInstance().canStartPurchase(productID)) {
                bfgPurchase.sharedInstance().beginPurchase(productID);
            } else {
                bfgLog.e(TAG, "Unable to start purchase for " + productID);
            }
        } else {
            bfgLog.e(TAG, "Unable to purchase with null productId. Bad data in interstitial from server.");
        }

        clearPresenting();
    }

    @Override
    public void didShowOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParam) {
        // Overlay events are only tracked; the presentation continues.
        handleTracking(trackingParam);
    }

    @Override
    public void didTriggerOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParam) {
        handleTracking(trackingParam);
    }

    @Override
    public void failedToDeliverPayload(bfgInterstitialActivity activity) {
        // Only logs the failure; the presentation stays up.
        bfgLog.e(TAG, "Payload deliver failed for " + mPresentingPlacement);
    }

    /**
     * Called by the notification center when the game token refreshes. Any pending or visible
     * placement is cancelled, because it was fetched with the old token.
     */
    public void handleTokenChangeNotification(NSNotification notification) {
        //New token may not have ended up with placements being the same. Cancel current placement.
        if (mPresentingPlacement != null) {
            bfgLog.d(TAG, "Game token refreshed, cancelling " + mPresentingPlacement);
        }
        clearPresenting();
    }

    /**
     * @return The enabled state
     */
    @Override
    public boolean isEnabled() {
        // Enabled exactly when a game service id is known.
        return bfgGameTokenManager.getGameServiceId() != null;
    }

    /**
     * Determines if the interstitial is in the process of downloading an interstitial or actively presenting one
     *
     * @return true if presenting or downloading, false otherwise
     */
    @Override
    public boolean isPresenting() {
        // True from the moment showPlacement accepts a placement, through download and display,
        // until the presenting state is cleared.
        return mPresentingPlacement != null;
    }

    /**
     * Provider hook for placements. In debug mode, the debug UI handles the placement. While the
     * Rave modal is showing, the placement is skipped. Otherwise it is shown with deferral on and
     * no listener.
     */
    @Override
    public void logPlacement(String placement_name) {
        // In debug mode the debug UI handles the placement instead of showing the interstitial
        if (bfgPlacementsInternal.getDebugMode()) {
            bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placement_name);
        } else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            bfgLog.i(TAG, "Not logging placement: Rave modal is currently displaying.");
        } else {
            bfgInterstitialManager.sSharedInstance.showPlacement(placement_name, true, null);
        }
    }

    @Override
    public void onPause() {
        // no implementation
    }

    @Override
    public void onResume(Activity activity) {
        // no implementation
    }

    @Override
    public void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transitionParam) {
        // The transition is reported from an IntentService, keeping the network wait off the
        // activity, and the transition id travels as the intent's data URI.
        Intent dispatchIntent = new Intent(activity, TransitionDispatchService.class);
        dispatchIntent.setData(Uri.parse(transitionParam.id));
        activity.startService(dispatchIntent);
    }

    /**
     * IntentService runs onHandleIntent on a worker thread, which is what makes the blocking
     * future.get below acceptable.
     */
    public static class TransitionDispatchService extends IntentService {
        public TransitionDispatchService() {
            super("TransitionDispatchService");
        }

        @Override
        public void onHandleIntent(Intent intent) {
            final String transitionId = intent.getData().toString();

            bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
                @Override
                public void onCompletion(String gameToken) {
                    // The host comes from the bfg_scenario_service setting, not from
                    // bfg_interstitial_service.
                    String serviceBaseURL = String.format("%s/scenario/v1/transitions/%s", bfgSettings.getString("bfg_scenario_service", "https://scenario.service.example"), transitionId);
                    // Builds a POST URL of the form
                    // host/scenario/v1/transitions/ID?user=R:raveid&gametoken=T&timezone=Z.
                    String serviceURL = String.format(
                            "%s?user=%s:raveid&gametoken=%s&timezone=%s",
                            serviceBaseURL,
                            bfgRave.sharedInstance().currentRaveId(),
                            gameToken,
                            TimeZone.getDefault().getID()
                    );

                    // The future serves as both success and error listener, turning the
                    // asynchronous Volley request into a blocking call on this worker thread.
                    RequestFuture<String> future = RequestFuture.newFuture();
                    StringRequest transitionEventRequest = new StringRequest(
                            Request.Method.POST,
                            serviceURL,
                            future,
                            future)
                    {
                        @Override
                        public Map getHeaders() throws AuthFailureError {
                            Map headers = new HashMap();
                            headers.put("Authorization", "Basic " + Base64.encodeToString("SCENARIO_CLIENT_ID:SCENARIO_CLIENT_SECRET".getBytes(), Base64.NO_WRAP));
                            return headers;
                        }
                    };

                    // 10-second timeout, zero retries, and no caching of the POST.
                    transitionEventRequest.setRetryPolicy(new DefaultRetryPolicy(TRANSITION_EVENT_TIMEOUT_MS, 0, 0));
                    transitionEventRequest.setShouldCache(false);
                    sSharedInstance.mRequestQueue.add(transitionEventRequest);

                    try {
                        // Blocks for at most 10 seconds. The response body is not used, and every
                        // failure, including a Volley error wrapped in ExecutionException, is only
                        // logged.
                        String response = future.get(TRANSITION_EVENT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        bfgLog.e(TAG, "Dispatch for transition " + transitionId + "interrupted");
                    } catch (ExecutionException e) {
                        bfgLog.e(TAG, "Execution exception for dispatch of transition " + transitionId);
                    } catch (TimeoutException e) {
                        bfgLog.e(TAG, "Dispatch of transition " + transitionId + "timed out");
                    }
                }

                @Override
                public void onError(Exception e) {
                    // A token failure means no request is sent at all; the failure is only logged.
                    bfgLog.e(TAG, "Dispatch for transition " + transitionId + " failed due to " + e.getMessage());
                }
            });
        }
    }
}
