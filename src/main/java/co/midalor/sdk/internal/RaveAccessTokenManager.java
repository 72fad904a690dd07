/*
 * Caches a server-issued access token in shared preferences and decides whether to reuse or
 * replace it. fetchAccessToken reads the cached token and its expiry. A token with at least a day
 * left is returned directly in offline mode, or checked with the server first when online, and
 * every other case goes to fetchNewAccessToken. Both server calls are queued on the server gateway
 * and report back only through listeners, which are invoked via callSafely so that a listener
 * failure is logged instead of propagating. Token and expiry share one preferences file, and
 * clearCache empties that file.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.AccessTokenListener;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.util.logger.RaveLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveAccessTokenManager extends RaveCoreSupport {
	private static final String TAG = "RaveAccessTokenManager";
	
	/**
	 * 86,400,000 ms; this is also the minimum remaining lifetime a cached token needs to be
	 * reused.
	 */
	private static final long DAY_MS = 1000 * 60 * 60 * 24;
	
	private static final String SHARED_PREFS_KEY = TAG;
	private static final String SHARED_PREFS_KEY_ACCESS_TOKEN_EXPIRE = SHARED_PREFS_KEY + ".AccessTokenExpire";
	private static final String SHARED_PREFS_KEY_ACCESS_TOKEN = SHARED_PREFS_KEY + ".AccessToken";
	
	// A freshly fetched access token is cached on the device for 7 days.
	private static final long ACCESS_TOKEN_VALIDITY_PERIOD = DAY_MS * 7;
	
	public interface RaveAccessTokenValidationListener {
		void onComplete(boolean valid, Date expirationDate, RaveException error);
	}
	
	public RaveAccessTokenManager(Context nativeContext) {
		super(nativeContext);
	}
	
	/**
	 * Null listeners are skipped, and anything thrown by onComplete is logged so it cannot escape
	 * into the caller or the response handler.
	 */
	private static void callSafely(String logTag, AccessTokenListener listener, String accessToken, RaveException error) {
		 if (listener != null) {
             try {
            	 listener.onComplete(accessToken, error);
             } catch (Throwable t) {
                 RaveLog.e(logTag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
             }
         }
	}
	
	private static void callSafely(String logTag, RaveAccessTokenValidationListener listener, boolean valid, Date expirationDate, RaveException error) {
		 if (listener != null) {
            try {
           	 listener.onComplete(valid, expirationDate, error);
            } catch (Throwable t) {
                RaveLog.e(logTag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
	}
	
	/**
	 * Clears the whole preferences file, removing both the token and its expiry, so the next fetch
	 * requests a new token.
	 */
	public static void clearCache(Context nativeContext) {
		SharedPreferences sharedPrefs = nativeContext.getSharedPreferences(SHARED_PREFS_KEY, 0);
		sharedPrefs.edit().clear().commit();
	}
	
	public static void fetchAccessToken(final Context nativeContext, final AccessTokenListener listener) {
		final SharedPreferences sharedPrefs = nativeContext.getSharedPreferences(SHARED_PREFS_KEY, 0);
		// A missing expiry reads as 0, which makes the remaining time negative and forces a fresh
		// fetch.
		long accessTokenExpire = sharedPrefs.getLong(SHARED_PREFS_KEY_ACCESS_TOKEN_EXPIRE, 0);
		final String accessToken = sharedPrefs.getString(SHARED_PREFS_KEY_ACCESS_TOKEN, null);
		
		// Example: a token fetched at time T expires at T plus 7 days, so it stays eligible for
		// reuse until T plus 6 days, when exactly one day remains; after that a new token is
		// requested.
		long now = System.currentTimeMillis();		
		

		
		// If we have a cached token whose expiration is at least 1 day from now,
		// get the access token from the cache
		if (accessToken != null && (accessTokenExpire - now) >= DAY_MS) {

            // Offline mode skips server validation and returns the cached token as is.
            if (MidaLor.isOfflineMode()) {
                // In offline mode we return the existing token
                // (assuming that the server kept the token valid)
                RaveLog.d(TAG, "Returning existing token");
                callSafely(TAG, listener, accessToken, null);
            } else {
                // If we are not in offline mode, we double-check with the server if the token is still valid.
                // Otherwise a new token is fetched.

                validateAccessToken(accessToken, new RaveAccessTokenValidationListener() {
                    @Override
                    public void onComplete(boolean valid, Date expirationDate, RaveException error) {
                        // A server error also arrives here as valid false, so any failed check
                        // falls through to fetching a new token; on success the server's expiry
                        // replaces the local one, so a server date less than a day away makes the
                        // next call fetch again.
                        if (valid) {
                            // Our validation succeeded, we will update the expiration date of this token so we continue using it.
                            sharedPrefs.edit().putLong(SHARED_PREFS_KEY_ACCESS_TOKEN_EXPIRE, expirationDate.getTime()).commit();
                            callSafely(TAG, listener, accessToken, null);
                        } else {
                            fetchNewAccessToken(nativeContext, listener);
                        }
                    }
                });
            }
		} else {
            RaveLog.d(TAG, "Getting new token");
			fetchNewAccessToken(nativeContext, listener);
		}
	}
	
	private static void fetchNewAccessToken(final Context nativeContext, final AccessTokenListener listener) {
		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest(
				"/me/token", null, 
				new RaveServerGateway.RaveServerJSONResponseHandler() {
					@Override
					public void onResponse(JSONObject response, RaveException error) {
						if (error != null) {
							callSafely(TAG, listener, null, error);
						} else {
							try {
								// A missing token field throws JSONException, which is reported
								// with a null token and leaves the cache unchanged.
								String accessToken = response.getString("token");
								
								SharedPreferences sharedPrefs = nativeContext.getSharedPreferences(SHARED_PREFS_KEY, 0);
								// The expiry is set to the response time plus 7 days, independent
								// of any expiry the server might hold.
								sharedPrefs.edit().putLong(SHARED_PREFS_KEY_ACCESS_TOKEN_EXPIRE, System.currentTimeMillis() + ACCESS_TOKEN_VALIDITY_PERIOD)
								.putString(SHARED_PREFS_KEY_ACCESS_TOKEN, accessToken)
								.commit();
								
								callSafely(TAG, listener, accessToken, error);
							} catch (JSONException e) {
								callSafely(TAG, listener, null, new RaveException(e));
							}
						}
					}
				});
		
		getServerGateway().queueRequest(request);
	}
	
	/**
	 * The token is placed directly in the request path; the response must carry is_valid and
	 * expires, otherwise the listener gets false with the JSONException wrapped in a
	 * RaveException.
	 */
	private static void validateAccessToken(String accessToken, final RaveAccessTokenValidationListener listener)
	{
		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest(
				String.format("/me/token/%s", accessToken), null, 
				new RaveServerGateway.RaveServerJSONResponseHandler() {
					@Override 
					public void onResponse(JSONObject response, RaveException error) {
						if (error != null) {
							callSafely(TAG, listener, false, null, error);
						} else {
							try {
								boolean valid = response.getBoolean("is_valid");
								Date expirationDate = fromServerDate(response.getString("expires"));
								
								callSafely(TAG, listener, valid, expirationDate, error);
							} catch (JSONException e) {
								callSafely(TAG, listener, false, null, new RaveException(e));
							}
						}
					}
				});
		
		getServerGateway().queueRequest(request);
	}

}
