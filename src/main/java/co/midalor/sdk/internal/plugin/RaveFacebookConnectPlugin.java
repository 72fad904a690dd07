/*
 * Connects the SDK's plugin framework to Facebook SDK 4 or later: login with read or publish
 * permissions, token caching, storage of the Facebook user id, friend fetching through the Graph
 * API, posting through the me manager, app invites, and referral ids taken from app links.
 * initialize must run first, because it sets the context and the CallbackManager, and its SDK
 * callback sets isInitialized, builds the token tracker and runs any app-link fetch that onStart
 * deferred. Login flows register a callback on the shared LoginManager before launching, and
 * results come back through onActivityResult into callbackManager. Every token change goes through
 * cacheToken, which wipes the stored Facebook user id whenever the token is dropped or replaced.
 */
package co.midalor.sdk.internal.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import bolts.AppLinks;

import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.connect.RaveConnectPluginProxyActivity;
import co.midalor.sdk.connect.RaveConnectPluginShareRequestsListener;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.util.logger.RaveLog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaveFacebookConnectPlugin extends RaveConnectPluginBase {

    public static final String TYPE = "Facebook";
    public static final String TOKEN_KEY = "Facebook";
    public static final String DISPLAY_NAME = "Facebook";
    private static final String TAG = "RaveFacebookConnectPlugin";
    /**
     * Default-preferences key holding the last known Facebook user id, read when no live
     * AccessToken exists.
     */
    private static final String SHARED_PREF_KEY_FBUID = "co.midalor.login.FacebookLoginProvider.fbuid";
    /**
     * Name of a separate private preferences file that holds only the pending referral id under
     * SHARED_PREF_REQUEST_KEY.
     */
    private static final String SHARED_PREF_REQUEST = "co.midalor.FacebookLoginProvider.FbRequest";
    private static final String SHARED_PREF_REQUEST_KEY = "RequestId";
    /**
     * Permissions that post requires; they are compared against the token's granted and declined
     * sets with isSubsetOf.
     */
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Created only once the Facebook SDK reports it is initialized, so it stays null until then;
     * onStart checks for null before starting it.
     */
    private AccessTokenTracker accessTokenTracker;
    /**
     * Shared by the login, invite and error-recovery callbacks; onActivityResult feeds activity
     * results into it.
     */
    private CallbackManager callbackManager;
    /**
     * Set only inside the sdkInitialize callback; onStart uses it to choose between running the
     * app-link fetch now and deferring it.
     */
    private boolean isInitialized;
    /**
     * Holds at most one pending app-link fetch; a later onStart before initialization replaces an
     * earlier one, and it is cleared after it runs.
     */
    private Runnable deferredFetch;
    private Context context;
    /**
     * Token handed in by useTokenForRaveUpgrade; when set, attemptTokenMigration prefers it over
     * the SDK's current token.
     */
    private String upgradeToken;

    /**
     * Stores the token under TOKEN_KEY and clears the stored Facebook uid if the token is removed
     * or changed: old "A" and new null clears it, old "A" and new "B" clears it, while old null
     * and new "A" or old "A" and new "A" keeps it.
     */
    private void cacheToken(String token) {
        // getCurrentToken ignores its type argument, so this reads the same TOKEN_KEY entry that
        // is about to be overwritten.
        String oldToken = getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS);
        boolean clearQueuedRequest = (token == null && oldToken != null);
        clearQueuedRequest = clearQueuedRequest || (oldToken != null && !oldToken.equals(token));

        if (clearQueuedRequest) {
            onFacebookUserIdRetrieved(null);
        }

        super.cacheToken(RaveFacebookConnectPlugin.TOKEN_KEY, token);
    }

    /**
     * Reads the pending referral id and writes null only when one is present; with Android
     * preferences, writing null removes the key.
     */
    private void clearShareInstallId() {
        Activity activity = MidaLor.getManager().getCurrentActivity();
        if (getFBRequestId(activity) != null) {
            saveFBRequestId(activity, null);
        }
    }

    /**
     * Builds the login callback shared by getNewToken and requestPublishPermission; each outcome
     * reports to the listener exactly once.
     */
    private FacebookCallback<LoginResult> createLoginCallback(final RaveCompletionListener listener) {
        return new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                RaveLog.d(TAG, "Cancel");
                // remove the new callback we registered so that they are not all running when the others come back
                LoginManager.getInstance().registerCallback(callbackManager, null);
                listener.onComplete(new RaveCanceledException("canceled"));
            }

            @Override
            public void onError(FacebookException exception) {
                RaveLog.d(TAG, "Error - " + exception);
                // remove the new callback we registered so that they are not all running when the others come back
                LoginManager.getInstance().registerCallback(callbackManager, null);
                // Facebook errors whose message contains CONNECTION_FAILURE become
                // RaveNoNetworkException so callers can tell offline failures from others; a null
                // message falls through to a plain RaveException.
                if (exception.getMessage() != null &&
                        exception.getMessage().contains("CONNECTION_FAILURE")) {
                    listener.onComplete(new RaveNoNetworkException(exception.getMessage()));
                } else {
                    listener.onComplete(new RaveException(exception));
                }
            }

            @Override
            public void onSuccess(LoginResult result) {
                RaveLog.d(TAG, "Success");
                // The token must be cached before the uid is stored: cacheToken may write a null
                // uid when the token changes, and reversing the order would erase the id just
                // saved.
                RaveFacebookConnectPlugin.this.cacheToken(result.getAccessToken().getToken());
                onFacebookUserIdRetrieved(result.getAccessToken().getUserId());
                // remove the new callback we registered so that they are not all running when the others come back
                LoginManager.getInstance().registerCallback(callbackManager, null);
                listener.onComplete(null);
            }
        };
    }

    /**
     * Returns null whenever the Facebook SDK is not yet initialized, even if a uid is saved in
     * preferences; otherwise the live token's user id wins over the stored one.
     */
    private String getCachedFacebookUserId() {
        String uid = null;
        if (FacebookSdk.isInitialized()) {
            if (AccessToken.getCurrentAccessToken() != null) {
                uid = AccessToken.getCurrentAccessToken().getUserId();
            } else {
                // if there's no token, we probably still have a cached fb uid so check there
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                uid = sharedPrefs.getString(RaveFacebookConnectPlugin.SHARED_PREF_KEY_FBUID, null);
            }
        }
        return uid;
    }

    /**
     * Mode 0 is the private file mode; the result is null when no referral has been saved or it
     * was cleared.
     */
    private String getFBRequestId(Activity a) {
        SharedPreferences sharedPrefs = a.getSharedPreferences(RaveFacebookConnectPlugin.SHARED_PREF_REQUEST, 0);
        String requestId = sharedPrefs.getString(RaveFacebookConnectPlugin.SHARED_PREF_REQUEST_KEY, null);
        return requestId;
    }

    /**
     * Checks for the Facebook app's package; a NameNotFoundException means it is not installed and
     * yields false.
     */
    private boolean isFBAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled = false;
        try {
            pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Returns true for an empty subset; for example ["publish_actions"] against ["email"] is
     * false, and against ["email","publish_actions"] it is true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null uid removes the key; commit writes synchronously, so a following read of the default
     * preferences sees the new value.
     */
    private void onFacebookUserIdRetrieved(String uid) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(RaveFacebookConnectPlugin.SHARED_PREF_KEY_FBUID, uid).commit();
    }

    /**
     * Returns false only when publish permission was declined before; in that case and when it is
     * already held, the listener gets null at once, and otherwise a publish login is launched and
     * the listener waits for createLoginCallback.
     */
    private boolean requestPublishPermission(final RaveCompletionListener listener) {
        boolean shouldContinue = true;
        if (hasPublishPermission()) {
            // nothing to do here
            callSafely(TAG, listener, null);
        } else {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // Permissions the user declined are not requested again; the listener still gets null,
            // so post relies on its own hasPublishPermission check to report the refusal.
            if (isSubsetOf(PUBLISH_PERMISSIONS, accessToken.getDeclinedPermissions())) {
                // we don't ask again for declined permissions
                RaveFacebookConnectPlugin.this.callSafely(TAG, listener, null);
                shouldContinue = false;
            } else {
                RaveLog.d(TAG, "logging into Facebook with Read Permissions");
                LoginManager.getInstance().registerCallback(callbackManager, createLoginCallback(listener));
                LoginManager.getInstance().logInWithPublishPermissions(
                        new RaveConnectPluginProxyActivity(this, MidaLor.getManager().getCurrentActivity()),
                        PUBLISH_PERMISSIONS);
            }

        }
        return shouldContinue;
    }

    /**
     * Writes the referral id into the private request file; passing null deletes the entry, which
     * is how clearShareInstallId empties it.
     */
    private void saveFBRequestId(Activity a, String requestId) {
        SharedPreferences sharedPrefs = a.getSharedPreferences(RaveFacebookConnectPlugin.SHARED_PREF_REQUEST, 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(RaveFacebookConnectPlugin.SHARED_PREF_REQUEST_KEY, requestId).commit();
    }

    /**
     * Sends the app-activation event only when the AppEventsEnabled setting is true; initialize
     * calls this from its SDK-ready callback.
     */
    public void activateApp() {
        if (RaveSettings.getAsBoolean(RaveSettings.Facebook.AppEventsEnabled)) {
            AppEventsLogger.activateApp(context);
        }
    }

    /**
     * Either installs the upgrade token as the SDK's current token or caches the token the SDK
     * already has; both paths report success with null.
     */
    @Override
    public void attemptTokenMigration(RaveCompletionListener listener) {
        if (upgradeToken != null) {
            // use upgrade token passed in through useTokenForRaveUpgrade
            AccessToken newAccessToken = new AccessToken(
                    upgradeToken,
                    RaveSettings.get(RaveSettings.Facebook.ApplicationId),
                    null, null, null, null, null, null);

            // Installing a new current token is what an active AccessTokenTracker reports, which
            // routes the token into cacheToken.
            AccessToken.setCurrentAccessToken(newAccessToken);
            listener.onComplete(null);
        } else {
            // cache the current Facebook access token
            cacheToken(AccessToken.getCurrentAccessToken().getToken());
            listener.onComplete(null);
        }
    }

    /**
     * Compares the locally known Facebook uid with the current user's Facebook id; both null or
     * only the user missing falls through to the last branch with an error.
     */
    @Override
    protected void checkTokenUidMatchesRaveId(UIDMatchListener listener) {

        // WARNING: This behaves differently for Facebook than it does for the other
        //          providers.  It checks the locally cached fbuid for them to match.
        String fbUid = getCachedFacebookUserId();
        RaveUser currentUser = MidaLor.getCurrentUser();

        if (fbUid == null && currentUser != null) {
            // no locally cached facebook uid
            listener.onCompletion(false, new RaveException("Invalid Facebook Token"));
        } else if (fbUid != null && currentUser != null) {
            boolean idMatches = fbUid.equals(currentUser.getFacebookId());
            listener.onCompletion(idMatches, null);
        } else {
            listener.onCompletion(false, new RaveException("No FacebookUID or no user available to check"));
        }
    }

    /**
     * Wraps a listener as an operation callback: success reports null, and errors 302 and 432 log
     * out before the error is passed on.
     */
    protected IOperationManager.IOperationCallback createCompletionCallback(final String tag, final RaveCompletionListener listener) {
        return new IOperationManager.IOperationCallback() {

            @Override
            public void publishResult(int actionId, Object object) {
                callSafely(tag, listener, null);
            }

            @Override
            public void error(int code, String reason) {
                if (code == 302 || code == 432) {
                    // force logout due to invalid token
                    logOut();
                }
                callSafely(tag, listener, RaveException.exception(code, reason));
            }
        };
    }

    /**
     * Requests the user's friends through the Graph API and maps each entry to a RaveContact keyed
     * by getKeyName.
     */
    @Override
    public void fetchExternalContacts(final RaveContactsManager.RaveContactsListener listener) {

        GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {

                    @Override
                    public void onCompleted(JSONArray objects, GraphResponse response) {
                        if (response.getError() != null) {
                            // For a login-recoverable error, registers a one-off login callback
                            // and lets LoginManager resolve the error; a successful login reruns
                            // this whole method with the same listener, while cancel or error logs
                            // out and reports the failure.
                            if (response.getError().getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE) {
                                LoginManager.getInstance().registerCallback(callbackManager,
                                        new FacebookCallback<LoginResult>() {
                                            @Override
                                            public void onSuccess(LoginResult result) {
                                                fetchExternalContacts(listener);
                                            }

                                            @Override
                                            public void onCancel() {
                                                logOut();
                                                callSafely(TAG, listener, null, new RaveCanceledException("canceled"));
                                            }

                                            @Override
                                            public void onError(FacebookException exception) {
                                                logOut();
                                                callSafely(TAG, listener, null, new RaveException(exception));
                                            }
                                        });

                                LoginManager.getInstance().resolveError(MidaLor.getManager().getCurrentActivity(), response);
                            } else {
                                // some other sort of error
                                callSafely(TAG, listener, null,
                                        new RaveException(response.getError().getException()));
                            }
                        } else {
                            ArrayList<RaveContact> friends = new ArrayList<RaveContact>();
                            // An entry lacking "id" or "name" throws JSONException and is skipped,
                            // so the listener can get fewer contacts than the response held.
                            for (int i = 0; i < objects.length(); i++) {
                                try {
                                    JSONObject friend = objects.getJSONObject(i);

                                    String id = friend.getString("id");
                                    String name = friend.getString("name");
                                    // The picture URL is built from the friend id, so id "123"
                                    // gives the picture path under graph.facebook.com/123.
                                    String picUrl = "http://graph.facebook.com/" + id + "/picture";

                                    friends.add(new RaveContactImpl(getKeyName(), id, name, picUrl));
                                } catch (JSONException e) {
                                }
                            }

                            callSafely(TAG, listener, friends, null);
                        }
                    }
                }).

                executeAsync();
    }

    @Override
    public String getConnectedId(RaveUser user) {
        return user.getFacebookId();
    }

    @Override
    public String getCurrentToken(RaveTokenType type) {
        return getCachedToken(RaveFacebookConnectPlugin.TOKEN_KEY);
    }

    @Override
    public String getCurrentUid() {
        return getCachedFacebookUserId();
    }

    @Override
    public String getDisplayName() {
        return RaveFacebookConnectPlugin.DISPLAY_NAME;
    }

    @Override
    public String getKeyName() {
        return RaveFacebookConnectPlugin.TOKEN_KEY;
    }

    /**
     * Reuses an existing SDK token without any UI; otherwise logs in with read permissions taken
     * from settings.
     */
    @Override
    public void getNewToken(RaveCompletionListener listener) {
        if (AccessToken.getCurrentAccessToken() != null) {
            RaveLog.d(TAG, "Already have a FB access token");
            cacheToken(AccessToken.getCurrentAccessToken().getToken());
            listener.onComplete(null);
        } else {
            List<String> permissionsList = new ArrayList<String>();
            // The ReadPermissions setting is comma-separated and each piece is trimmed, so
            // "public_profile, email" becomes ["public_profile","email"]; an empty setting yields
            // an empty list.
            StringTokenizer permissions = new StringTokenizer(RaveSettings.get(
                    RaveSettings.Facebook.ReadPermissions), ",");
            while (permissions.hasMoreTokens()) {
                permissionsList.add(permissions.nextToken().trim());
            }

            RaveLog.d(TAG, "logging into Facebook with Read Permissions");
            // The callback must be registered before the login starts, because the result arrives
            // later through onActivityResult and callbackManager.
            LoginManager.getInstance().registerCallback(callbackManager, createLoginCallback(listener));
            LoginManager.getInstance().logInWithReadPermissions(
                    new RaveConnectPluginProxyActivity(this, MidaLor.getManager().getCurrentActivity()),
                    permissionsList);
        }
    }

    @Override
    public Map<String, ?> getRaveAuthDictionary() {
        Map<String, Object> fbAuthDict = new HashMap<String, Object>();
        fbAuthDict.put("ga_version", "2.0");
        fbAuthDict.put("token", getCurrentToken());
        return fbAuthDict;
    }

    @Override
    public String getRaveAuthKey() {

        return "facebook";
    }

    /**
     * The referral id is returned at most once: after a non-null read it is deleted, so a second
     * call gets null until onStart saves another.
     */
    @Override
    public String getShareInstallId() {
        String referralId = getFBRequestId(MidaLor.getManager().getCurrentActivity());

        if (referralId != null) {
            // only return a referralId once.
            clearShareInstallId();
        }
        return referralId;
    }

    @Override
    public boolean hasMigratableTokenData() {
        return upgradeToken != null || AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * False without a current token; otherwise true only when every entry of PUBLISH_PERMISSIONS
     * is among the granted permissions.
     */
    protected boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null) {
            return false;
        }
        return isSubsetOf(PUBLISH_PERMISSIONS, accessToken.getPermissions());
    }

    @Override
    public void initialize(Context ctx) {
        super.initialize(ctx);

        // Stored before sdkInitialize so that activateApp and the preference helpers have a
        // context when the SDK callback runs.
        context = ctx;

        // com.facebook.Session only exists in Facebook SDKs older than 4, which are not supported
        try {
            // Finding com.facebook.Session means an SDK older than 4; the RuntimeException thrown
            // next is not caught by the two catch clauses, so initialize fails, while a missing
            // class is swallowed and setup continues.
            Class.forName("com.facebook.Session");
            throw new RuntimeException("Rave requires Facebook SDK 4 or higher for Facebook integration");
        } catch (NoClassDefFoundError e) {
        } catch (ClassNotFoundException e) {
        }

        // The application id must be set before sdkInitialize; deferred app-link fetches read it
        // too, which is why onStart waits for initialization.
        FacebookSdk.setApplicationId(RaveSettings.get(RaveSettings.Facebook.ApplicationId));
        FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);

        // Work that needs a ready SDK happens only in this callback: the flag, the tracker, app
        // activation and the deferred fetch.
        FacebookSdk.sdkInitialize(ctx.getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                isInitialized = true;
                accessTokenTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                        // A null new token is passed on as null, so cacheToken clears the stored
                        // uid when the user is logged out elsewhere.
                        cacheToken(currentAccessToken != null ? currentAccessToken.getToken() : null);
                    }
                };
                // we delay the app activation until the SDK was actually ready
                activateApp();
                RaveLog.d(TAG, "Facebook SDK initialized");

                // Runs the fetch queued by onStart while the SDK was not ready, then drops it so
                // it runs only once.
                if (deferredFetch != null) {
                    // the app link/referral details fetch was delayed while the Facebook SDK initialization was not complete
                    // now that it has completed we can now run it
                    deferredFetch.run();
                    deferredFetch = null;
                }
            }
        });

        // Created after sdkInitialize returns; every login, invite and recovery callback in this
        // class registers on this instance.
        callbackManager = CallbackManager.Factory.create();

    }

    @Override
    public void logOut() {
        cacheToken(null);
        LoginManager.getInstance().logOut();
        onFacebookUserIdRetrieved(null);

        super.logOut();
    }

    @Override
    public ConnectState mapConnectResponse(JSONObject response) throws JSONException {
        ConnectState state = new ConnectState();
        JSONObject connectObj = response.getJSONObject("facebook");
        state.isConnected = connectObj.getBoolean("connected");
        state.userId = response.getJSONObject("user").optString("fb_uid");
        return state;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results the Facebook CallbackManager does not claim are passed to the base class.
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return true;
        } else {
            return super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart(final Activity activity) {

        // A referral in the launching intent's app link is saved at once; without the "referral"
        // parameter null is saved, which removes any earlier id.
        final Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(activity, activity.getIntent());
        if (targetUrl != null) {
            RaveLog.d(TAG, "App Link Target URL: " + targetUrl.toString());
            String referralId = targetUrl.getQueryParameter("referral");
            RaveLog.d(TAG, "Referral ID = " + referralId);

            saveFBRequestId(activity, referralId);
        } else {
            // With no inbound app link, asks Facebook for deferred app-link data and saves its
            // referral parameter when a target URI comes back.
            Runnable appLinkFetch = new Runnable() {
                @Override
                public void run() {
                    AppLinkData.fetchDeferredAppLinkData(activity,
                            RaveSettings.get(RaveSettings.Facebook.ApplicationId),
                            new AppLinkData.CompletionHandler() {
                                @Override
                                public void onDeferredAppLinkDataFetched(AppLinkData data) {
                                    if (data != null) {
                                        final Uri targetUrl = data.getTargetUri();
                                        if (targetUrl != null) {
                                            String referralId = targetUrl.getQueryParameter("referral");
                                            RaveLog.d(TAG, "Referral ID = " + referralId);
                                            saveFBRequestId(activity, referralId);
                                        }
                                    }
                                }
                            });
                }
            };

            if (isInitialized) {
                // The tracker exists only after initialization and is started here only when it is
                // not already tracking.
                if(accessTokenTracker != null && !accessTokenTracker.isTracking()){
                    accessTokenTracker.startTracking();
                }
                appLinkFetch.run();
            } else {
                // we need to wait until the SDK Initialize has completed before making this call or we won't have the ApplicationId set
                deferredFetch = appLinkFetch;
            }
        }

    }

    @Override
    public void post(final String title, final String body, final String path, final RaveCompletionListener listener) {
        // The post is issued only when the permission step completes without an error and
        // publish permission is held; otherwise the caller's listener receives the error.
        requestPublishPermission(new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                if (exception != null) {
                    callSafely(TAG, listener, exception);
                    return;
                }
                if (!hasPublishPermission()) {
                    callSafely(TAG, listener, new RaveException("Publish permission not granted"));
                    return;
                }
                // The callback is set before the post call so the me manager's result is delivered
                // to this caller's listener.
                MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
                // A non-null path posts the message with that image; otherwise the body goes out
                // as a brag post.
                if (path != null) {
                    MidaLor.getManager().getMeManager().postFacebookMessageWithImage(body, path);
                } else {
                    MidaLor.getManager().getMeManager().postFbBrag(body);
                }
            }

        });
    }

    @Override
    public void share(List<String> recipientIds, String message, String subject, final RaveConnectPluginShareRequestsListener listener) {

        // Random value reported back as the referral id when the invite succeeds.
        final int referralId = Math.abs(new Random().nextInt());

        String appInviteUrl = RaveSettings.get(RaveSettings.Facebook.AppInviteURL);
        // Without a non-empty AppInviteURL setting, no dialog is shown and the listener gets an
        // error.
        if (appInviteUrl != null && !"".equals(appInviteUrl)) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appInviteUrl)
                    .build();
            AppInviteDialog dialog = new AppInviteDialog(MidaLor.getManager().getCurrentActivity());
            dialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    // Success reports the single referral id as a string and an empty second list.
                    listener.onComplete(Arrays.asList(String.valueOf(referralId)), new ArrayList<String>(), null);
                }

                @Override
                public void onCancel() {
                    listener.onComplete(null, null, new RaveCanceledException("canceled"));
                }

                @Override
                public void onError(FacebookException error) {
                    listener.onComplete(null, null, new RaveException(error));
                }
            });
            dialog.show(content);
        } else {
            if (listener != null) {
                listener.onComplete(null, null, new RaveException("No invite URL provided"));
            }
        }
    }

    @Override
    public boolean supportsExternalContacts() {
        return true;
    }

    @Override
    public boolean supportsPost() {
        return true;
    }

    @Override
    public boolean supportsShare() {
        return true;
    }

    @Override
    public boolean supportsShareInstalled() {
        return true;
    }

    @Override
    public boolean supportsTokenMigration() {
        return true;
    }

    /**
     * Asks the backend to import Facebook contacts; without a cached token it fails at once and no
     * request is made.
     */
    @Override
    public void syncFriends(final RaveCompletionListener listener) {
        String token = getCurrentToken();
        if (token == null) {
            callSafely(TAG, listener, new RaveException("No token available"));
        } else {

            MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {

                @Override
                public void publishResult(int actionId, Object object) {
                    // The sync date is saved only on success, before the listener is told.
                    saveLastFriendsSyncDate();
                    RaveLog.i(TAG, "Added FB Friends");
                    callSafely(TAG, listener, null);
                }

                @Override
                public void error(int code, String reason) {
                    // Unlike createCompletionCallback, only code 302 forces a logout here; other
                    // codes just reach the listener as errors.
                    if (code == 302) {
                        // force logout due to invalid token
                        logOut();
                    }

                    RaveLog.e(TAG, "Error adding FB Friends");
                    callSafely(TAG, listener, RaveException.exception(code, reason));
                }
            });
            // The operation callback above must be set before this call so the result reaches it.
            MidaLor.getManager().getMeManager().postContacts(ContactsSource.FACEBOOK, null, null);

        }
    }


    @Override
    public void useTokenForRaveUpgrade(String token) {
        upgradeToken = token;
    }

}
