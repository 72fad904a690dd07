/*
 * Fetches a game service token from a remote token service and caches it, tied to an environment
 * string made of the preferred language and the app version code. initialize must be called once
 * first: it starts a private Volley queue, registers for app resume and requests a token if no
 * valid one is stored. requestToken clears the stored token and POSTs the game identifiers; on
 * success it stores the token together with the environment it was requested for. Network errors,
 * malformed replies and environment changes all retry after ten seconds. Callers use waitForToken,
 * which answers at once from the cache or queues the listener until flushTokenListeners reports
 * the result.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgGameTokenManager {
    public final static String REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";

    public final static String TAG = "bfgGameTokenManager";
    /**
     * Socket timeout in milliseconds; with zero retries in the policy, one slow reply counts as a
     * failure and goes to retryToken.
     */
    private final static int TOKEN_REQUEST_TIMEOUT = 2000;
    /**
     * Pause in milliseconds between a failed attempt and the next one; attempts continue without
     * limit.
     */
    private final static int TOKEN_RETRY_DELAY = 10000;

    private static final bfgGameTokenManager sInstance = new bfgGameTokenManager();

    private boolean mInitialized = false;
    private RequestQueue mRequestQueue;
    /**
     * Non-null from the first request until a token is stored or the service identifier is found
     * missing. It stays set across retries, which callers read as a refresh in progress.
     */
    private StringRequest mActiveTokenRequest = null;
    /**
     * Listeners waiting for the current refresh; guarded by the class lock shared with
     * waitForToken.
     */
    private List<TokenListener> mTokenListeners = new ArrayList<>();

    private bfgGameTokenManager() {}

    private void flushTokenListeners() {
        final String token = getCachedToken();
        final List<TokenListener> listeners;
        // Same lock as waitForToken; listeners are called outside it.
        synchronized (bfgGameTokenManager.class) {
            // Copying and clearing under the lock means a listener that calls waitForToken again
            // is queued for the next refresh, not added to the list being walked.
            listeners = new ArrayList<>(mTokenListeners);
            mTokenListeners.clear();
        }
        for (TokenListener listener : listeners) {
            // A null token here means the stored value was cleared and not replaced, or the
            // environment no longer matches, so each waiting listener gets the failure.
            if (token == null) {
                listener.onError(new Exception("Token refresh failed"));
            } else {
                listener.onCompletion(token);
            }
        }
    }

    private String getCachedToken() {
        // A stored token counts only after initialize and while the environment still matches; for
        // example, a token saved under "en_42" is ignored once the version code becomes 43.
        return mInitialized && getEnvironmentMatch()?
                bfgSettings.getString("game_service_token", null) : null;
    }

    private static boolean getEnvironmentMatch() {
        // Calls equals on the current environment, so a missing stored environment gives false
        // rather than an exception.
        return getTokenEnvironment().equals(
                bfgSettings.getString("game_service_token_environment", null));
    }

    public static String getGameServiceId() {
        return bfgSettings.getString("game_service_identifier", null);
    }

    private static String getTokenEnvironment() {
        // Joins language and version code with an underscore; for example, "en" and "42" give
        // "en_42".
        return bfgUtils.userPreferredLanguage() + "_" + bfgUtils.getAppVersionCode();
    }

    public static synchronized void initialize() {
        // Later calls do nothing, so the queue and observer are created once.
        if (!sInstance.mInitialized) {
            sInstance.mInitialized = true;
            sInstance.mRequestQueue = new RequestQueue(new NoCache(),
                    new BasicNetwork(new HurlStack()));
            // start launches Volley's dispatcher threads, which process the queued requests.
            sInstance.mRequestQueue.start();
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notificationAppResume",
                    "bfg_app_resume", null);
            if (sInstance.getCachedToken() == null) {
                // No valid token, request one
                sInstance.requestToken();
            }
        }
    }

    private void requestToken() {
        // Clear the previously cached token so we always know we're fetching the latest current
        bfgSettings.set("game_service_token", null);

        // Only the first attempt announces a refresh; retries find mActiveTokenRequest still set
        // and stay silent.
        if (mActiveTokenRequest == null) {
            // Send notification that we're refreshing token
            NSNotificationCenter.defaultCenter()
                    .postNotification(
                            NSNotification.notificationWithName(REFRESHING_TOKEN_NOTIFICATION,
                                    null), 0);
        }

        final String serviceIdentifier = getGameServiceId();
        if (serviceIdentifier == null) {
            bfgLog.e(TAG, "Token request failed due to absence of service identifier");
            // Clearing the active request and flushing report the failure to every queued
            // listener, since retrying cannot supply an identifier.
            mActiveTokenRequest = null;
            flushTokenListeners();
            return;
        }

        String store;
        // The store name is matched case-insensitively: "Amazon" gives "amazon", and anything
        // else, such as "google", gives "play".
        switch(bfgPurchase.sharedInstance().getAppstoreName().toLowerCase()) {
            case "amazon":
                store = "amazon";
                break;
            default:
                store = "play";
        }
        final String locale = bfgUtils.userPreferredLanguage();
        final String storeName = store;
        final String versionCode = bfgUtils.getAppVersionCode();
        // Captured now so the response handler can detect a language or version change while the
        // request was in flight.
        final String environment = getTokenEnvironment();

        // The bfg_game_token_service setting overrides the base URL; the fixed path is always
        // appended.
        String tokenServiceUrl = bfgSettings.getString("bfg_game_token_service",
                "https://token-service.example") +
                "/identity/gameTokens";
        final String requestUrl = tokenServiceUrl;
        mActiveTokenRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // For example, a request sent as "en_42" whose reply arrives after the
                        // language changed to "fr" is discarded, and a new request follows under
                        // "fr_42".
                        if (!getTokenEnvironment().equals(environment)) {
                            // Make sure our environment hasn't changed since we made the request
                            retryToken();
                        } else {
                            try {
                                JSONObject json = new JSONObject(response);
                                bfgSettings.set("game_service_token",
                                        json.getString("token"));
                                // Storing the environment alongside the token is what lets
                                // getCachedToken reject it later.
                                bfgSettings.set("game_service_token_environment", environment);
                            } catch (JSONException e) {
                                // Malformed response is retried just like a failure
                                retryToken();
                                return;
                            }
                            // Cleared before flushing so that a listener calling waitForToken sees
                            // no request in flight and is answered from the cache.
                            mActiveTokenRequest = null;
                            flushTokenListeners();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Queued listeners stay queued through the retry; they are notified only when a
                // later attempt succeeds.
                retryToken();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is a JSON object of six string fields: bundle and game identifiers,
                // language, store, version and platform.
                Map<String, String> params = new HashMap<>();
                params.put("bundleExternalId", bfgUtils.getAppIdentifier());
                params.put("gameExternalId", serviceIdentifier);
                params.put("languageCode", locale);
                params.put("marketplace", storeName);
                params.put("version", versionCode);
                params.put("platform", "android");
                return new JSONObject(params).toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        mActiveTokenRequest.setRetryPolicy(
                new DefaultRetryPolicy(TOKEN_REQUEST_TIMEOUT, 0, 0));
        // The queue already uses NoCache; turning off caching per request as well keeps every
        // token fetch a live call.
        mActiveTokenRequest.setShouldCache(false);
        mRequestQueue.add(mActiveTokenRequest);
    }

    private void retryToken() {
        // Don't retry immediately, just wait a while before trying again
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestToken();
            }
        }, TOKEN_RETRY_DELAY);
    }

    // Listener used to receive completion or failure callbacks
    public interface TokenListener {
        // Called when a valid token is available
        // Will not be called until the library is initialized
        public void onCompletion(String token);
        // Called when a valid token cannot be retrieved
        public void onError(Exception e);
    }

    public static synchronized void waitForToken(TokenListener listener) {
        if (listener == null) return; // Listener is required
        // First, check for initialization
        if (!sInstance.mInitialized) {
            listener.onError(new Exception("Not initialized"));
            return;
        }
        // Second, check for serviceId
        if (getGameServiceId() == null) {
            listener.onError(new Exception("No game service identifier"));
            return;
        }
        // Third, start getting a token if not already
        if (sInstance.mActiveTokenRequest == null) {
            // Check for a cached token
            String cachedToken = sInstance.getCachedToken();
            if (cachedToken != null) {
                listener.onCompletion(cachedToken);
                return;
            }
            // Environment matches but no token is cached
            if (getEnvironmentMatch()) {
                // Previous value existed and wasn't cleared, must have failed
                listener.onError(new Exception("Token refresh failed"));
                return;
            }
            // Starts a request when the stored environment differs, for example after an app
            // update, and then queues the listener.
            sInstance.requestToken();
        }
        // Reached only when a request is active, so the flush that ends this refresh answers the
        // listener.
        sInstance.mTokenListeners.add(listener);
    }

    public void notificationAppResume(NSNotification notification) {
        // Triggered by the bfg_app_resume notification registered in initialize. It is skipped
        // while a valid token exists or a request is running, so a resume during a retry does not
        // start a second request.
        if (getCachedToken() == null && mActiveTokenRequest == null) {
            // There is no valid cached token, so request one
            requestToken();
        }
    }
}
