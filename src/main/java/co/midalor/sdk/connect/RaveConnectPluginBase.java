/*
 * Supplies default behavior for connect plugins: most capability queries report false or null and
 * most actions do nothing, so a subclass overrides only what its service supports. Per-plugin
 * state, such as the friends-sync flag, the last sync time and cached tokens, is kept through the
 * core authentication's plugin persistence manager under the key from getKeyName(). checkReadiness
 * chains the login check, a connect-state fetch, the connected ID, the current token and finally
 * checkTokenUidMatchesRaveId, and records the outcome in lastKnownReadiness. Activity launches go
 * through the top scene view when one exists, and otherwise through a proxy activity whose results
 * come back via onActivityResult. The callSafely overloads deliver results to listeners and log,
 * rather than propagate, anything a listener throws.
 */
package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.ui.ProxyResultListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RaveConnectPluginBase implements RaveConnectPlugin {
    private static final String TAG = "RaveConnectPlugin";

    /**
     * Persistence keys used within this plugin's own data, so the same key name does not clash
     * between plugins with different getKeyName() values.
     */
    private static final String DATA_KEY_SHOULD_SYNC_FRIENDS = "ShouldSyncFriends";
    private static final String DATA_KEY_LAST_FRIENDS_SYNC = "LastFriendsSync";

    /**
     * Starts false and is rewritten by each outcome of checkReadiness, by logOut and by the
     * default checkTokenUidMatchesRaveId; getLastKnownReadiness only reports it and does no check
     * of its own.
     */
    protected boolean lastKnownReadiness = false;

    @Override
    public void initialize(Context context) {
        // pass!
    }

    @Override
    public void attemptTokenMigration(RaveCompletionListener listener) {
        // The listener is called directly with no null check, so callers must pass a non-null
        // listener; the default reports success with no error and migrates nothing.
        listener.onComplete(null);
    }

    @Override
    public void post(String message, String url, String imageUrl, RaveCompletionListener listener) {
        // pass!
    }

    @Override
    public void share(List<String> userIds, String message, String url, RaveConnectPluginShareRequestsListener listener) {
        // pass!
    }

    @Override
    public void mirrorUnlockAchievement(String achievementId, RaveCompletionListener listener) {
        // pass!
    }

    @Override
    public void mirrorSubmitScore(String leaderboardId, float score, RaveCompletionListener listener) {
        // pass!
    }

    @Override
    public void setAchievementKeyMap(Map<String, String> achievementKeyMap) {
        // pass!
    }

    @Override
    public void setLeaderboardKeyMap(Map<String, String> leaderboardKeyMap) {
        // pass!
    }

    @Override
    public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject response) throws JSONException {
        // A null state is returned for any response, so a plugin that relies on mapped connect
        // responses must override this.
        return null;
    }

    @Override
    public void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener) {
        // pass
    }

    @Override
    public String getThirdPartySource() {
        return null;
    }

    @Override
    public String getRaveAuthKey() {
        return null;
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        return null;
    }

    @Override
    public void useTokenForRaveUpgrade(String tokenForRaveLogin) {
        // pass
    }

    @Override
    public void getNewToken(RaveCompletionListener listener) {
        // Like attemptTokenMigration, completes at once with no error and no new token, and needs
        // a non-null listener.
        listener.onComplete(null);
    }

    @Override
    public String getCurrentToken() {
        // Delegates to the typed overload, so a subclass that overrides only
        // getCurrentToken(RaveTokenType) also changes this result; checkReadiness uses this form
        // to decide whether a token exists.
        return getCurrentToken(RaveTokenType.ACCESS);
    }

    @Override
    public String getCurrentToken(RaveTokenType tokenType) {
        return null;
    }

    @Override
    public String getCurrentUid() {
        return null;
    }

    @Override
    public void logOut() {
        // Readiness is reset before the stored data goes, so getLastKnownReadiness reports false
        // even if clearing the persisted data throws.
        this.lastKnownReadiness = false;
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().clearPluginData(getKeyName());
    }

    @Override
    public boolean supportsTokenMigration() {
        return false;
    }

    @Override
    public boolean hasMigratableTokenData() {
        return false;
    }

    @Override
    public boolean supportsShare() {
        return false;
    }

    @Override
    public boolean supportsPost() {
        return false;
    }

    @Override
    public boolean supportsExternalContacts() {
        return false;
    }

    @Override
    public boolean supportsShareInstalled() {
        return false;
    }

    @Override
    public String getShareInstallId() {
        return null;
    }

    @Override
    public boolean isServiceAvailable() {
        // Unlike the other capability checks, the default assumes the service is usable.
        return true;
    }

    @Override
    public boolean getLastKnownReadiness() {
        return this.lastKnownReadiness;
    }

    @Override
    public RaveFriendsSyncState getFriendsSyncState() {
        // A presence check comes first so that "never set" is reported as DEFAULT, instead of
        // reading the missing value as false and reporting DISABLED.
        if (((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().containsPluginData(getKeyName(), DATA_KEY_SHOULD_SYNC_FRIENDS)) {
            boolean shouldSync = ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().getPluginDataBoolean(getKeyName(), DATA_KEY_SHOULD_SYNC_FRIENDS, false);
            return shouldSync ? RaveFriendsSyncState.ENABLED : RaveFriendsSyncState.DISABLED;
        } else {
            return RaveFriendsSyncState.DEFAULT;
        }
    }

    @Override
    public void setFriendsSyncEnabled(boolean enabled) {
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().savePluginData(getKeyName(), DATA_KEY_SHOULD_SYNC_FRIENDS, enabled);
    }

    @Override
    public Date getLastFriendsSyncDate() {
        // -1 marks "never synced" and yields null; any other stored millisecond value becomes a
        // Date.
        long date = ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().getPluginDataLong(getKeyName(), DATA_KEY_LAST_FRIENDS_SYNC, -1L);
        return date == -1L ? null : new Date(date);
    }

    @Override
    public void syncFriends(RaveCompletionListener listener) {
        // The base class fetches no friends; it only stamps the current time, so
        // getLastFriendsSyncDate afterwards returns roughly now, and then completes with no error.
        saveLastFriendsSyncDate();
        callSafely(TAG, listener, null);
    }

    @Override
    public void startActivityForResult(Intent intent, final int requestCode) {
        // The activity is read before the scene check but is only needed when no scene view is
        // showing.
        Activity activity = MidaLor.getManager().getCurrentActivity();
        SceneContextView scene = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
        // A visible non-dialog scene view starts the activity through its own scene context, so no
        // proxy listener is registered on that path.
        if (scene != null) {
            scene.getSceneContext().startActivityForResult(intent, requestCode);
        } else {
            if (activity == null) {
                // With neither a scene nor a current activity there is nothing to launch from, so
                // the call fails with an unchecked exception.
                throw new RuntimeException("No context available!");
            } else {
                RaveSceneContext.addProxyResultListener(new ProxyResultListener() {
                    @Override
                    public void onActivityResult(int requestCodeResult, int resultCode, Intent intent) {
                        // Every proxied result reaches this plugin's onActivityResult, including
                        // results carrying other request codes, while this listener remains
                        // registered.
                        RaveConnectPluginBase.this.onActivityResult(requestCodeResult, resultCode, intent);
                        // The listener removes itself only when the result carries the request
                        // code it was created for; for example, with requestCode 7, a result for
                        // code 3 is forwarded and the listener stays, and a result for code 7 is
                        // forwarded and then removed.
                        if (requestCode == requestCodeResult) {
                            RaveSceneContext.removeProxyResultListener(this);
                        }
                    }
                });

                // Start a transparent activity, which will catch the result and
                // pass onto the view
                RaveSceneContext.startProxyActivityForResult(activity, intent, requestCode);
            }
        }
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, final int requestCode,
                                           Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        // Follows the same route as startActivityForResult: the scene context when a scene is
        // showing, otherwise a self-removing proxy listener plus a transparent proxy activity.
        Activity activity = MidaLor.getManager().getCurrentActivity();
        SceneContextView scene = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
        if (scene != null) {
            scene.getSceneContext().startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
        } else {
            if (activity == null) {
                // As with startActivityForResult, having no scene and no activity is reported by
                // throwing rather than through a listener.
                throw new RuntimeException("No context available!");
            } else {
                RaveSceneContext.addProxyResultListener(new ProxyResultListener() {
                    @Override
                    public void onActivityResult(int requestCodeResult, int resultCode, Intent intent) {
                        RaveConnectPluginBase.this.onActivityResult(requestCodeResult, resultCode, intent);
                        if (requestCode == requestCodeResult) {
                            RaveSceneContext.removeProxyResultListener(this);
                        }
                    }
                });

                // Start a transparent activity, which will catch the result and
                // pass onto the view
                RaveSceneContext.startProxyIntentSenderForResult(MidaLor.getManager().getCurrentActivity(),
                        intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
            }
        }
    }

    @Override
    public void checkReadiness(final RaveAuthenticationManager.RaveReadinessListener listener) {
        // Each early "not ready" exit sets lastKnownReadiness to false before notifying the
        // listener, so the cached value always matches the last reported result.
        RaveLog.d(TAG, "Checking readiness of " + getDisplayName());
        if (!MidaLor.isLoggedIn()) {
            RaveLog.d(TAG, "Not ready - not logged in");
            this.lastKnownReadiness = false;
            callSafely(TAG, false, listener, null);
            return;
        }

        // Logged in is not enough: a null current user also ends the check as not ready.
        final RaveUser user = MidaLor.getCurrentUser();
        if (user == null) {
            RaveLog.d(TAG, "Not ready - no user");
            this.lastKnownReadiness = false;
            callSafely(TAG, false, listener, null);
            return;
        }

        // Fetch the connect state for this plugin's key
        RaveAuthentication.fetchConnectStateOf(getKeyName(), new RaveAuthenticationManager.RaveConnectStateListener() {
            @Override
            public void onComplete(boolean isConnected, String account, RaveException error) {
                // Does the user have a connected ID for this plugin?
                String thirdPartyId = getConnectedId(user);
                // The outcome is decided from getConnectedId and getCurrentToken, not from the
                // callback's isConnected, account or error arguments. With the base defaults,
                // getThirdPartySource is null, so getConnectedId returns null and the check ends
                // here as not ready.
                if (thirdPartyId == null) {
                    RaveLog.d(TAG, "Not ready - no connected ID");
                    RaveConnectPluginBase.this.lastKnownReadiness = false;
                    callSafely(TAG, false, listener, null);
                } else {
                    // Connected ID found, do we have a token to work with?
                    if (getCurrentToken() == null) {
                        RaveLog.d(TAG, "Not ready - no token");
                        RaveConnectPluginBase.this.lastKnownReadiness = false;
                        callSafely(TAG, false, listener, null);
                    } else {
                        // We have a connected account and a token,
                        // so check to see if it matches
                        RaveLog.d(TAG, "Checking for UID match");
                        // Only when both a connected ID and a token exist does the check reach the
                        // UID comparison; its result, and any error it passes, are handed on to
                        // the listener unchanged.
                        checkTokenUidMatchesRaveId(new UIDMatchListener() {
                            @Override
                            public void onCompletion(boolean matches, RaveException e) {
                                RaveLog.d(TAG, "Matches = " + matches);
                                RaveConnectPluginBase.this.lastKnownReadiness = matches;
                                callSafely(TAG, matches, listener, e);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Migrates this plugin's token storage from the V2 format.
     */
    protected void migrateV2TokenStorage(String key) {
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().migrateFromV2(getKeyName(), key);
    }

    /**
     * Tokens are stored under this plugin's key name plus tokenKey, so getCachedToken with the
     * same tokenKey reads the value back for this plugin only.
     */
    protected void cacheToken(String tokenKey, String value) {
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().cacheToken(getKeyName(), tokenKey, value);
    }

    protected String getCachedToken(String tokenKey) {
        return ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().getCachedToken(getKeyName(), tokenKey);
    }

    /**
     * Override this to check that the token's UID matches the Rave user.
     * The default reports a match.
     */
    protected void checkTokenUidMatchesRaveId(UIDMatchListener listener) {
        // Setting readiness here as well as in checkReadiness's callback means the flag is already
        // true if a listener reads it during onCompletion.
        lastKnownReadiness = true;
        listener.onCompletion(true, null);
    }

    protected String getConnectedId(RaveUser user) {
        // Returns the user's third-party ID only for plugins that name a third-party source; a
        // null source always counts as not connected.
        return this.getThirdPartySource() != null ? user.getThirdPartyId() : null;
    }

    protected void saveLastFriendsSyncDate() {
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager().savePluginData(getKeyName(), DATA_KEY_LAST_FRIENDS_SYNC, new Date().getTime());
    }

    /**
     * All three strings are compared as integers from versionToInt. For example, running "3.1.0"
     * is 3001000 and minimum "3.2" is 3002000, so the call throws; running "3.3" against latest
     * "3.2.5" is 3003000 above 3002005 and is only logged as a warning.
     */
    protected void checkSDKVersion(String runningVersion, String minimumVersion, String latestVersion) {
        int runningVersionNo = versionToInt(runningVersion);
        int minimumVersionNo = versionToInt(minimumVersion);
        int latestVersionNo = versionToInt(latestVersion);

        // Being below the minimum stops the caller with an unchecked exception, while being newer
        // than the latest verified version still returns normally.
        if (runningVersionNo < minimumVersionNo) {
            // Existing version is below the minimum version, so throw an exception
            throw new RuntimeException(getKeyName() + " SDK version ["
                    + runningVersionNo +
                    "] is below minimum supported version of [" + minimumVersion + "]");
        } else if (runningVersionNo > latestVersionNo) {
            // Existing version is newer than the latest verified version, but allow it through anyway
            RaveLog.w(TAG, getKeyName() + " SDK version ["
                    + runningVersionNo +
                    "] is newer than the latest verified version of [" + latestVersion + "]");
        }
    }

    protected int versionToInt(String version) {
        // Strip the pre-release part, such as 3.2.1-beta5, if present
        String[] parts = version.split("\\-");
        // Only the text before the first hyphen is kept; for example, "3.2.1-beta5" becomes
        // "3.2.1".
        version = parts[0];
        parts = version.split("\\.");
        int versionNo = 0;
        // The major part is weighted by one million, the minor part by one thousand, and the patch
        // part is added as is: "3.2.1" gives 3000000 + 2000 + 1 = 3002001, and "4" alone gives
        // 4000000. Parts after the third are ignored, and a non-numeric part makes
        // Integer.parseInt throw NumberFormatException.
        versionNo += (Integer.parseInt(parts[0]) * 1000000);
        if (parts.length > 1) {
            versionNo += (Integer.parseInt(parts[1]) * 1000);
        }
        if (parts.length > 2) {
            versionNo += Integer.parseInt(parts[2]);
        }
        return versionNo;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning false reports that the result was not handled; the proxy listeners in the
        // start methods call this for every result they receive.
        return false;
    }

    @Override
    public void onStart(Activity activity)  {
        // pass
    }

    @Override
    public void onStop()  {
        // pass
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pass
    }

    /**
     * A null listener is skipped, and any Throwable thrown from the callback is logged under the
     * caller's tag instead of propagating into the plugin's own flow; the other overloads follow
     * the same pattern for their listener types.
     */
    protected void callSafely(final String tag, final RaveCompletionListener listener, final RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    protected void callSafely(final String tag, final boolean success, final RaveAuthenticationManager.RaveReadinessListener listener, final RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(success, error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    protected void callSafely(final String tag, final RaveContactsManager.RaveContactsListener listener, final List<RaveContact> contacts, final RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(contacts, error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    protected void callSafely(final String tag, final RaveUsersManager.RaveUsersListener listener, final List<RaveUser> users, final RaveException error) {
        if (listener != null) {
            try {
                listener.onComplete(users, error);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Callback for checkTokenUidMatchesRaveId: matches becomes the readiness reported by
     * checkReadiness, and e is passed through to the readiness listener.
     */
    public static interface UIDMatchListener {
        void onCompletion(boolean matches, RaveException e);
    }
}
