/*
 * Wraps the MidaLor SDK and its scene pack in a lazily created singleton that starts the library
 * with the app's settings, remembers recent user ids and reports login, profile, sign-in,
 * display-name and app-data-key results to registered delegates. sharedInstance() creates the
 * object, starts asynchronous initialization and loads the persisted id cache, and the
 * initialization callback sets mIsInitialized and applies work that was deferred until then. Login
 * status changes arrive in onLoginStatusChanged, which adds new ids to a bounded list kept in
 * shared preferences before it notifies the delegate and any external listener. The present*
 * methods lead to show* methods, which refuse to open a second modal because of a shared
 * showing-modal flag. startAuthFlowReporting sets that flag, and finishAuthFlowReporting or the
 * failure paths clear it. App-data-key state is observed once a delegate registers, and it is
 * fetched again on a timer until a usable state arrives.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAuthHomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignOutScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAppDataKeys;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.sdk.ui.RaveToastDisplay;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both the login-status listener and the app-data-key state observer, so one instance
 * receives both kinds of SDK callback; initialize() registers it for the first and
 * setRaveAppDataKeyDelegate for the second.
 */
public class bfgRave implements RaveLoginStatusListener, RaveAppDataKeysManager.RaveAppDataKeysStateObserver {
    private static final String TAG = "bfgRave";
    /**
     * Layout file name given to the account info scene in showProfile.
     */
    private static final String ACCOUNT_INFO_XML_FILE_FORMAT = "AccountInfoScene.xml";
    /**
     * Shared-preferences file and key under which saveCachedIds stores the id list as entries
     * joined by ':' and from which loadCachedIds reads it back.
     */
    private static final String RAVE_PREFS = "RAVEPREFS";
    private static final String CACHED_RAVE_IDS_KEY = "CachedRaveIds";
    /**
     * Notification name posted through the default notification center each time
     * onLoginStatusChanged appends a new id to the cache.
     */
    private static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";
    /**
     * Upper bound on the id cache; a new id that makes the list longer than this causes the oldest
     * entries to be dropped.
     */
    private static final short MAX_CACHED_IDS = 10;
    /**
     * Delay in milliseconds before retryUpdateADKStateLater fetches the app-data-key state again.
     */
    private static final long RETRY_UPDATE_STATE_CHANGE_DELAY_MS = 1000L;

    // Defaults applied to the Rave config for keys it does not contain; index-matched with DEFAULT_VALUES
    private static final String[] DEFAULT_KEYS = new String[] {
            "RaveSettings.General.ServerURL",
            "RaveSettings.General.ConfigUpdateInterval",
            "RaveSettings.General.PhoneContactsUpdateInterval",
            "RaveSettings.Facebook.ContactsUpdateInterval",
            "RaveSettings.GooglePlus.ContactsUpdateInterval",
            "RaveSettings.General.AllowForceDisconnect", // Defaults false
            "RaveSettings.Facebook.ReadPermissions",
            "RaveSettings.General.AutoCrossAppLogin",
            "RaveSettings.General.AutoGuestLogin",
            "RaveSettings.General.ThirdPartySource",
            "RaveSettings.General.AutoInstallConfigUpdates",
            "RaveSettings.General.LogLevel",
            "BigFishSettings.General.NewsletterName",
            "RaveSettings.Facebook.AlwaysUseLiveContacts", // Defaults true
    };

    /**
     * Each value is put into the config unchanged, keeping the type shown here, either a String or
     * a Boolean.
     */
    private static final Object[] DEFAULT_VALUES = new Object[] {
            "https://client.rave-api.com",	// "RaveSettings.General.ServerURL"
            "3600",	// "RaveSettings.General.ConfigUpdateInterval"
            "21600",	// "RaveSettings.General.PhoneContactsUpdateInterval"
            "21600",	// "RaveSettings.Facebook.ContactsUpdateInterval"
            "21600",	// "RaveSettings.GooglePlus.ContactsUpdateInterval"
            false,	// "RaveSettings.General.AllowForceDisconnect"
            "public_profile,email,user_friends,user_birthday",	// "RaveSettings.Facebook.ReadPermissions"
            true,	// "RaveSettings.General.AutoCrossAppLogin"
            true,	// "RaveSettings.General.AutoGuestLogin"
            "telvator",	// "RaveSettings.General.ThirdPartySource"
            true,	// "RaveSettings.General.AutoInstallConfigUpdates"
            "Error",	// "RaveSettings.General.LogLevel"
            "FREE TO PLAY NEWSLETTER",   // "BigFishSettings.General.NewsletterName"
            true,   // "RaveSettings.Facebook.AlwaysUseLiveContacts"
    };

    /**
     * Singleton assigned once by sharedInstance(); the initialization callback and the static
     * helpers read it directly.
     */
    private static bfgRave sInstance = null;

    // Values passed to the delegate method bfgRaveUserDidLogin
    public static class LoginDetails {
        /**
         * The cache entry before the newest one at the time of the report, or null when fewer than
         * two ids are cached.
         */
        public String previousRaveId;
        /**
         * True when performCrossAppLogin set the request flag before this login was reported.
         */
        public boolean loginViaCAL = false;
    }

    /**
     * Receives the results; every call goes through isDelegateSet, so with no delegate set the
     * results are only logged.
     */
    public interface bfgRaveDelegate {
        public void bfgRaveUserDidLogin(LoginDetails details);
        public void bfgRaveUserLoginError(Exception error);
        public void bfgRaveUserDidLogout();

        public void bfgRaveProfileSucceeded();
        public void bfgRaveProfileCanceled();
        public void bfgRaveProfileFailedWithError(Exception error);

        public void bfgRaveSignInCancelled();
        public void bfgRaveSignInFailedWithError(Exception error);
        public void bfgRaveSignInSucceeded();
        public void bfgRaveSignInCOPPAResult(boolean passed);

        public void bfgRaveChangeDisplayNameDidSucceed();
        public void bfgRaveChangeDisplayNameDidFailWithError(Exception error);
    }

	/**
	 * One remembered user id with its guest flag, stored in the form 'id,T' or 'id,F'.
	 */
	private static class CachedRaveId {
		String mId;
		boolean mGuest;
		
		public CachedRaveId(String id, boolean guest) {
			mId = id;
			mGuest = guest;
		}
		
		/**
		 * Copies the given user's id and guest state as they are when the login callback runs.
		 */
		public CachedRaveId(RaveUser mCurrentUser) {
			mId = mCurrentUser.getRaveId();
			mGuest = mCurrentUser.isGuest();
		}

        // Parses the "id,T" / "id,F" form written by toString()
        public CachedRaveId(String s) {
            // A string without exactly one comma, such as 'abc' or 'a,b,c', leaves mId null and
            // mGuest false. For 'abc,T' the id is 'abc' and guest is true, and any second part
            // other than 'T' means not a guest.
            String[] parts = s.split(",");
            if (parts.length == 2) {
                mId = parts[0];
                mGuest = parts[1].equals("T");
            }
        }

        @Override
        public String toString() {
			// An entry with a null id becomes an empty string, which loadCachedIds skips on the
			// next read.
			String rval ="";

            if (mId != null) {
                rval = mId;
                rval = rval.concat((mGuest ? ",T" : ",F"));
            } else {
				bfgLog.d(TAG, "Problem converting CachedRaveId to string.  id is null");
			}
			return rval;
		}
	}
	
    /**
     * Receives all results; setDelegate assigns it, and it may be null.
     */
    private bfgRaveDelegate mDelegate;
    /**
     * Invoked last in onLoginStatusChanged, after the id cache update and the delegate calls, with
     * the same status and error.
     */
    private RaveLoginStatusListener mExternalLoginStatusListener;	// Callback when login status changes

    /**
     * Current app-data-key delegate; it is assigned only once Rave is initialized, and before that
     * the delegate waits in mPendingAppDataKeyDelegate.
     */
    bfgRaveAppDataKeyDelegate mAppDataKeyDelegate = null;
    /**
     * Guards mIsInitialized and the handoff of the pending delegate between the initialization
     * callback and setRaveAppDataKeyDelegate.
     */
    private Object mInitLock = new Object();
    private bfgRaveAppDataKeyDelegate mPendingAppDataKeyDelegate = null;    // it's possible for a dev to register before initialization is done. In that case, we store
                                                                    // the delegate until initialize completes
    protected bfgRave() {
    }

    /**
     * Adds each default only when its key is absent, so values already in the app's config win; a
     * config that sets LogLevel keeps its own value while ServerURL is filled in.
     */
    private static void addRaveDefaultsToConfig(Hashtable<String, Object> config) {
        for (int i=0; i<DEFAULT_KEYS.length; i++) {
            if (!config.containsKey(DEFAULT_KEYS[i])) {
                config.put(DEFAULT_KEYS[i], DEFAULT_VALUES[i]);
            }
        }
    }

    /**
     * Validates the name and pushes the change. A null name, or a trimmed length outside 4 to 16,
     * fails through the delegate without contacting the server. For example '  abc ' trims to 3
     * characters and is rejected, while ' abcd ' is sent as 'abcd'. Calling sharedInstance() here
     * also starts initialization if it has not run yet.
     */
    public static void changeRaveDisplayName(String displayName) {
        if (displayName == null) {
            bfgLog.e(TAG, "Attempt to change Rave display name failed, new display name cannot be null.");
            if (sharedInstance().isDelegateSet()) {
                sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidFailWithError(new RaveException("Null display name"));
            }
        } else if (displayName.trim().length() < 4 || displayName.trim().length() > 16) {
            bfgLog.e(TAG, "Rave display name must be between 4 and 16 characters");
            if (sharedInstance().isDelegateSet()) {
                sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidFailWithError(new RaveException("Display name must be 4-16 characters."));
            }
        } else {
            RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
            changes.displayName = displayName.trim();
            // The server's answer arrives asynchronously and goes to the delegate's success or
            // failure method.
            MidaLor.usersManager.pushUserChanges(changes, new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException e) {
                    if (e != null) {
                        bfgLog.e(TAG, "Error: Rave display name not changed.");
                        if (sharedInstance().isDelegateSet()) {
                            sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidFailWithError(e);
                        }
                    } else {
                        if (sharedInstance().isDelegateSet()) {
                            bfgLog.e(TAG, "BFG SDK - Rave display name changed.");
                            sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns null until the initialization callback has set mIsInitialized, and also when there
     * is no current user.
     */
    public static String currentRaveDisplayName() {
        String displayName = null;
        if (sharedInstance().mIsInitialized) {
            if(MidaLor.getCurrentUser() != null) {
                displayName =  MidaLor.getCurrentUser().getDisplayName();
            }
        }
        return displayName;
    }

    /**
     * Asks for the selected app-data key and passes the result to the app-data-key delegate; a
     * null key counts as failure and forwards the exception. Without a delegate the result is
     * dropped.
     */
    public static void fetchCurrentAppDataKey() {
        RaveAppDataKeys.fetchSelected(new RaveAppDataKeysManager.AppDataKeyListener() {
            @Override
            public void onComplete(String appDataKey, RaveException e) {
                bfgRaveAppDataKeyDelegate delegate = sharedInstance().mAppDataKeyDelegate;
                if (delegate != null) {
                    if (appDataKey != null) {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidSucceed(appDataKey);
                    } else {
                        delegate.bfgRaveFetchCurrentAppDataKeyDidFailWithError(e);
                    }
                }
            }
        });
    }

    /*
     * The default value of GooglePlus login is false.  To enable support call setGoogleLoginEnabled(true) or set
     * BigFishSettings.Android.GoogleLoginEnabled = true in the Rave configuration.
     */
    private static boolean sEnableGoogleLogin = false;
    /**
     * Set once the Google login choice is locked; after that setGoogleLoginEnabled throws.
     */
    private static boolean sHasSetGoogleLoginState = false;
    /**
     * Locks the Google login state without changing sEnableGoogleLogin, so any later
     * setGoogleLoginEnabled call throws.
     */
    public static void finalizeGoogleLoginStatus() {
        sHasSetGoogleLoginState = true;
    }

    private boolean mIsInitialized = false;
    /**
     * performCrossAppLogin sets this, and the next login report passes it on as loginViaCAL. It is
     * cleared after that report and whenever sign-in or profile is presented.
     */
    private boolean mCalRequested = false;
    /**
     * Display name read just before the profile scene opens, then compared with the name after a
     * successful profile scene.
     */
    private String mCurrentDisplayName;
    /**
     * Last accepted app-data key; it is passed as the previous key to bfgRaveAppDataKeyDidChange.
     */
    private String mCurrentAppDataKey;

    /*
     * The mHasProfileRedirect variable is used to know that if a user selects profile before login, when they get
     * logged in we will start the profile screen.
     */
    private boolean mHasProfileRedirect = false;
    /**
     * True until a usable app-data-key state has been seen; states fetched by the retry timer are
     * applied only while this is true.
     */
    private boolean mWaitingForFirstAppDataKeyStateChanged = true;
    /**
     * Pending one-shot retry timer, or null when none is scheduled; appDataKeyStateChanged checks
     * it so that only one retry is queued from there.
     */
    private Timer mRetryUpdateADKStateTimer = null;
    private Object mStateChangeRetryTimerLock = new Object();

    /**
     * Recent ids, oldest first and newest last; the code that iterates or changes the list
     * synchronizes on the list itself.
     */
    private List<CachedRaveId> mCachedRaveIds = new ArrayList<CachedRaveId>();

    /**
     * Reporting object of the scene now shown; startAuthFlowReporting sets it, and
     * finishAuthFlowReporting sends and clears it.
     */
    private bfgAuthFlowReporting mAuthFlowReporting;

    /**
     * Sends the custom event at most once per scene, because the field is then set to null. It
     * then clears the shared showing-modal flag so another scene can open.
     */
    private void finishAuthFlowReporting() {
        if (mAuthFlowReporting != null) {
            mAuthFlowReporting.sendCustomEvent();
            mAuthFlowReporting = null;
        }
        bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
    }

    /**
     * Starts asynchronous library initialization and installs the toast, cross-app login and
     * login-status hooks; the callback below runs later and finishes the setup.
     */
    private void initialize() {
        bfgLog.d(TAG, "BFG SDK - Rave initialization starting.");
        RaveCompletionListener listener = new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                if (e != null) {
                    bfgLog.e(TAG, "Error initializing Rave", e);
                } else {
                    // Holding mInitLock makes setting mIsInitialized and handing off the pending
                    // delegate atomic with respect to setRaveAppDataKeyDelegate, which takes the
                    // same lock. Java monitors are reentrant, so the nested call further down can
                    // take the lock again.
                    synchronized (sInstance.mInitLock) {
                        bfgLog.d(TAG, "BFG SDK - Rave initialized.");
                        sInstance.mIsInitialized = true;

                        bfgRaveInternal.sharedInstance().removeWaitingListenersOnComplete();

                        if (sInstance.isDelegateSet()) {
                            LoginDetails details = new LoginDetails();
                            details.loginViaCAL = sInstance.mCalRequested;
                            // previousRaveId is filled only when at least two ids are cached, and
                            // it reads the entry before the newest, which is the current id.
                            details.previousRaveId = (sInstance.mCachedRaveIds.size() > 1) ? sInstance.mCachedRaveIds.get(sInstance.mCachedRaveIds.size() - 2).mId : null;
                            sInstance.mDelegate.bfgRaveUserDidLogin(details);
                            // Cleared so that the cross-app flag applies to one login report only.
                            sInstance.mCalRequested = false;
                        }

                        // Clear the volatile id once it matches the current Rave id
                        bfgRaveInternal internal = ((bfgRaveInternal)sInstance);
                        String volatileRaveId = internal.getVolatileRaveId();
                        if (volatileRaveId != null && volatileRaveId.equals(internal.raveId())) {
                            internal.clearVolatileId();
                        }

                        // Google login is enabled from the config only when a client id is also
                        // set; if the state was already locked, setGoogleLoginEnabled throws and
                        // the exception is only logged.
                        if (RaveSettings.getAsBoolean("BigFishSettings.Android.GoogleLoginEnabled")) {
                            if (RaveSettings.get(RaveSettings.GooglePlus.ClientID) != null) {
                                try {
                                    sharedInstance().setGoogleLoginEnabled(true);
                                } catch (RaveException e1) {
                                    bfgLog.e(TAG, "Exception trying to set Google Login Enabled");
                                    e1.printStackTrace();
                                }
                            } else {
                                bfgLog.e(TAG, "Missing valid ClientID value for Google Authentication.");
                            }
                        }

                        // check for deferred ADK registrations
                        if (mPendingAppDataKeyDelegate != null) {
                            setRaveAppDataKeyDelegate(mPendingAppDataKeyDelegate);
                            mPendingAppDataKeyDelegate = null;
                        }
                    }
                }
            }
        };

        // A missing or empty 'rave' settings table leads to initialization without a config in the
        // else branch.
        Hashtable raveConfig = (Hashtable) bfgSettings.get("rave");

        if (raveConfig != null && raveConfig.size() > 0)  {
            // The defaults are merged in before the Facebook id lookup and before serialization,
            // so they are part of the config given to the scene pack.
            addRaveDefaultsToConfig(raveConfig);

            // If the facebook appId is missing, then pull the config from resources
            Context context = bfgManager.getBaseContext();

            if (raveConfig.get("RaveSettings.Facebook.ApplicationId") == null) {
                // set app id from Facebook generated value: pulls from string resources if available
                int facebook_app_id_res = bfgUtils.getResourceId(context, "string", "facebook_app_id");
                String facebook_app_id = "";

                if (facebook_app_id_res != 0) {
                    facebook_app_id = context.getResources().getString(facebook_app_id_res);
                }

                if (TextUtils.isEmpty(facebook_app_id)) {
                    bfgLog.e(TAG, "facebook_app_id was not found. The user won't be able to sign in using Facebook.");
                    facebook_app_id = "000000000000";
                }

                raveConfig.put("RaveSettings.Facebook.ApplicationId", facebook_app_id);
            }

            // Only an explicit true in the config turns the checks off; a missing or false value
            // leaves the library setting untouched.
            Boolean skipPermissionChecks = (Boolean)raveConfig.get("RaveSettings.Android.SkipPermissionChecks");
            if (skipPermissionChecks != null && skipPermissionChecks) {
                bfgLog.w(TAG, "BFG SDK - Skipping Rave's permission checks.");
                RaveSettings.set(RaveSettings.Android.SkipPermissionChecks, true);
            }

            // The table is written as JSON and streamed into the scene pack initializer together
            // with the completion listener.
            String config = bfgSettings.writeToJSON(raveConfig);
            StringBufferInputStream isconfig = new StringBufferInputStream(config);

            BigFishScenePack.initializeScenePackWithConfig(bfgManager.getBaseContext(),
                    isconfig, listener);
        } else {
            BigFishScenePack.initializeScenePack(bfgManager.getBaseContext(), listener);
            bfgLog.e(TAG, "Attempting to initialize Rave without configuration, this will likely fail.");
        }

        // Both hooks do nothing, so toasts routed through RaveToast show nothing.
        RaveToast.setImplementation(new RaveToastDisplay() {
            @Override
            public void showToast(Context context, String s) {
                // Intentionally blank
            }
            @Override
            public void showWelcomeUserToast(Context context, String s) {
                // Intentionally blank
            }
        });

        // Cross-app login events are only written to the debug log.
        BigFishScenePack.registerCALEventListener(new BigFishScenePack.BFCALEventListener() {
            @Override
            public void onEvent(String event) {
                bfgLog.d(TAG, event);
            }
        });
        // Uses sInstance rather than this; sharedInstance assigns sInstance before it calls
        // initialize, so the reference is already set on the first call.
        MidaLor.setLoginListener(sInstance);
    }
    public boolean isRaveInitialized() {
        return mIsInitialized;
    }

    /**
     * Returns whether a delegate is set and logs an error each time one is not, so every skipped
     * callback leaves a log entry.
     */
    private boolean isDelegateSet() {
        boolean okay = true;
        if (mDelegate == null) {
            okay = false;
            bfgLog.e(TAG, "bfgRaveDelegate is not set.  The bfgRaveDelegate must be set to receive any callbacks from Rave");
        }
        
        return okay;
    }

    // Most recent cached id that differs from the current Rave id
    private CachedRaveId lastCachedRaveId() {
        CachedRaveId previousId = null;
        synchronized (mCachedRaveIds) {
        ListIterator<CachedRaveId> it = mCachedRaveIds.listIterator(mCachedRaveIds.size());
        while(it.hasPrevious()) {
            previousId = it.previous();
            if (!previousId.mId.equals(currentRaveId())) {
                break;
            }
            previousId = null;
        }
        }

        return previousId;
    }

    /**
     * Reads the stored list on an AsyncTask, so preference I/O stays off the calling thread; it
     * does nothing if the base context is not yet available.
     */
    private void loadCachedIds() {
        AsyncTask<Void, Void, Void> loadCachedIdsTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (bfgManager.getBaseContext() == null) {
                    return null;
                }

                SharedPreferences prefStore = bfgManager.getBaseContext().getSharedPreferences(RAVE_PREFS, Context.MODE_PRIVATE);
                String prefString = prefStore.getString(CACHED_RAVE_IDS_KEY, "");

                // Splitting on ':' and skipping empty pieces means an absent preference ("")
                // yields no entries. Loaded entries are older, so they are inserted ahead of any
                // ids already cached.
                String[] results = prefString.split(":");
                List<CachedRaveId> loaded = new ArrayList<CachedRaveId>();

                for(String r : results ) {
                    if (!TextUtils.isEmpty(r)) {
                        CachedRaveId id = new CachedRaveId(r);
                        loaded.add(id);
                    }
                }

                synchronized (sInstance.mCachedRaveIds) {
                    // The newest stored id may already be cached as the current one; keep it once.
                    if (!loaded.isEmpty() && !sInstance.mCachedRaveIds.isEmpty() && TextUtils.equals(loaded.get(loaded.size() - 1).mId, sInstance.mCachedRaveIds.get(0).mId)) {
                        loaded.remove(loaded.size() - 1);
                    }
                    sInstance.mCachedRaveIds.addAll(0, loaded);
                }

                return null;
            }
        };
        loadCachedIdsTask.execute();
    }

    /**
     * Returns null when a modal may be shown, or else an exception for the first check that fails;
     * the initialization check comes before the check for a modal already showing.
     */
    private Exception modalCanShow(String type) {
        Exception error = null;

        if (!mIsInitialized) {
            error = new Exception("Unable to display " + type + " modal view. Rave is not initialized.");
            return error;
        }

        if(bfgRaveInternal.sharedInstance().showingRaveModal()) {
            error = new Exception("Unable to display " + type + " modal view. A Rave modal is already being displayed.");
        }

        return error;
    }

    /**
     * Cancels any pending retry and stops later retry results from being applied;
     * appDataKeyStateChanged calls it while holding mStateChangeRetryTimerLock.
     */
    private void noLongerWaitingForFirstADKStateChange() {
        if (mRetryUpdateADKStateTimer != null) {
            mRetryUpdateADKStateTimer.cancel();
            mRetryUpdateADKStateTimer = null;
        }
        mWaitingForFirstAppDataKeyStateChanged = false;
    }

    private void retryUpdateADKStateLater() {
        // Fetch the ADK state again after a delay; appDataKeyStateChanged schedules
        // another retry while the state is still incomplete.
        final Timer timer = new Timer();
        mRetryUpdateADKStateTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside run ends the timer's thread after this single run.
                timer.cancel();
                synchronized (mStateChangeRetryTimerLock) {
                    // Clears the field only if it still refers to this timer, so a newer timer
                    // scheduled in the meantime is kept.
                    if (mRetryUpdateADKStateTimer == timer) {
                        mRetryUpdateADKStateTimer = null;
                    }
                }
                RaveAppDataKeys.fetchCurrentState(new RaveAppDataKeysManager.RaveAppDataKeysStateListener() {

                    @Override
                    public void onComplete(String appDataKey, List<String> unknownKeys,
                                           List<String> unresolvedKeys, RaveException error) {

                        if (error == null) {
                            synchronized (mStateChangeRetryTimerLock) {
                                // Results that arrive after a usable state was already seen are
                                // ignored.
                                if (mWaitingForFirstAppDataKeyStateChanged) {
                                    appDataKeyStateChanged(appDataKey, unresolvedKeys);
                                }
                            }
                        } else {
                            bfgLog.d(TAG, "Exception while attempting to fetch ADK state", error);
                        }
                    }
                });
            }
        }, RETRY_UPDATE_STATE_CHANGE_DELAY_MS);
    }

    /**
     * Writes the whole list as entries joined by ':'; for example, a guest a followed by a
     * non-guest b becomes 'a,T:b,F'. It runs on an AsyncTask and commits synchronously on that
     * background thread.
     */
    private void saveCachedIds() {
        AsyncTask<Void, Void, Void> saveCachedIdsTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences pref = bfgManager.getBaseContext().getSharedPreferences(RAVE_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = pref.edit();

                String prefString = "";
                // Built under the list lock, so a login callback cannot change the list while it
                // is being written out.
                synchronized (mCachedRaveIds) {
                for (int i=0; i<mCachedRaveIds.size(); i++){
                    prefString = prefString.concat(mCachedRaveIds.get(i).toString());
                    if (i < mCachedRaveIds.size() - 1) {
                        prefString = prefString.concat(":");
                    }
                }
                }

                prefEdit.putString(CACHED_RAVE_IDS_KEY, prefString);
                prefEdit.commit();
                return null;
            }
        };
        saveCachedIdsTask.execute();
    }

    /**
     * Selects the given key and reports success, or the exception, to the app-data-key delegate;
     * with no delegate the outcome is dropped.
     */
    public static void selectRaveAppDataKey(String appDataKey) {
        RaveAppDataKeys.selectKey(appDataKey, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                bfgRaveAppDataKeyDelegate delegate = sharedInstance().mAppDataKeyDelegate;

                if (delegate != null) {
                    if (e == null) {
                        delegate.bfgRaveSelectAppDataKeyDidSucceed();
                    } else {
                        delegate.bfgRaveSelectAppDataKeyDidFailWithError(e);
                    }
                }
            }
        });
    }

    /**
     * If sInstance does not exist yet the delegate is discarded, so sharedInstance() has to be
     * called first.
     */
    public static void setRaveAppDataKeyDelegate(bfgRaveAppDataKeyDelegate appDataKeyDelegate) {
        if (sInstance != null) {
            synchronized (sInstance.mInitLock) {
                // ADK operations need an initialized Rave; otherwise the delegate is
                // registered once initialization completes.
                if (sInstance.mIsInitialized) {
                    sInstance.mAppDataKeyDelegate = appDataKeyDelegate;
                    // Registers this instance as the state observer and schedules a fetch of the
                    // current state after the retry delay, so the delegate receives an initial
                    // state even when no change event arrives.
                    RaveAppDataKeys.setStateObserver(sInstance);
                    sInstance.retryUpdateADKStateLater();
                } else {
                    bfgLog.d(TAG, "Attempt to register RaveAppDataKeyDelegate before Rave has been initialized. Deferring until Rave is initialized.");
                    sInstance.mPendingAppDataKeyDelegate = appDataKeyDelegate;
                }
            }
        } else {
            bfgLog.d(TAG, "Attempt to register RaveAppDataKeyDelegate before Rave has been initialized. Delegate will not be registered.");
        }
    }

    /**
     * The first call creates the instance and assigns sInstance before initialize() runs, because
     * the completion listener and MidaLor.setLoginListener inside initialize() read sInstance.
     * Cached ids are then loaded on a background task, so callbacks that arrive early may see an
     * empty or partly filled cache.
     */
    public static synchronized bfgRave sharedInstance() {
        if(sInstance == null) {
            sInstance = bfgRaveInternal.sharedInstance();
            sInstance.initialize();
            sInstance.loadCachedIds();
        }

        return sInstance;
    }

    /**
     * Opens the account info scene; presentProfile reaches it only after modalCanShow passes.
     */
    private void showProfile(Activity activity, String eventOrigin) {
        // Report a null activity to the delegate instead of passing it on to Rave.
        if (activity == null) {
            bfgLog.e(TAG, "Cannot show profile scene, activity instance cannot be null.");

            RaveException error = new RaveException("NullPointerException: Activity instance cannot be null.");

            if(isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(error);
            }

            return;
        }

        // A second modal is refused here without any delegate callback.
        if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            return;
        }

        RaveAccountInfoScene scene = new RaveAccountInfoScene(activity);
        scene.setXmlFilename(ACCOUNT_INFO_XML_FILE_FORMAT);
        scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException e) {
                if(isDelegateSet()) {
                    switch(result) {
                    case RESULT_ERROR:
                        mDelegate.bfgRaveProfileFailedWithError(e);
                        break;
                    case RESULT_CANCELED:
                        mDelegate.bfgRaveProfileCanceled();
                        break;
                    case RESULT_SUCCESSFUL:
                        mDelegate.bfgRaveProfileSucceeded();

                        if (MidaLor.getCurrentUser() != null) {
                            // Report a display name change made in the profile scene
                            String displayName = MidaLor.getCurrentUser().getDisplayName();
                            if (!TextUtils.isEmpty(displayName)) {
                                // Compares against the name read before show(), so the change
                                // callback fires only when the scene altered the name; an empty
                                // current name never fires it.
                                if (!displayName.equals(mCurrentDisplayName)) {
                                    mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                                }
                            }
                        }
                        break;
                    }
                }
                // Runs after the delegate calls whether or not a delegate is set, so completing
                // the scene clears the showing-modal flag.
                finishAuthFlowReporting();
            }
        });
        try {
            // startAuthFlowReporting sets the showing-modal flag first; if it or show() throws,
            // the catch below resets the flag so that later scenes are not blocked.
            startAuthFlowReporting(scene, "profile", eventOrigin);

            if (MidaLor.getCurrentUser() != null) {
                mCurrentDisplayName = MidaLor.getCurrentUser().getDisplayName();
            }

            scene.show();
        } catch (Exception e) {
            bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
            bfgLog.e(TAG, "Failed to show Rave Profile view", e);

            if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(e);
            }
        }
    }

    /**
     * Opens the sign-in home scene, which is not shown while a modal is open or when the user is
     * already authenticated.
     */
    private void showSignIn(final Activity activity, String eventOrigin) {
        // Report a null activity to the delegate instead of passing it on to Rave.
        if (activity == null) {
            bfgLog.e(TAG, "Cannot show sign in scene, activity instance cannot be null.");

            RaveException error = new RaveException("NullPointerException: Activity instance cannot be null.");

            if(isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(error);
            }

            return;
        }

        if (bfgRaveInternal.sharedInstance().showingRaveModal() || MidaLor.isAuthenticated()) {
            return;
        }

        RaveAuthHomeScene scene = new RaveAuthHomeScene(activity);
        scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException e) {
                // Reporting is finished before the delegate callbacks here, so the flag is already
                // clear when presentProfile runs for a pending redirect; otherwise presentProfile
                // would see a modal still showing.
                finishAuthFlowReporting();

                if(isDelegateSet()) {
                    switch(result) {
                    case RESULT_ERROR:
                        bfgLog.d(TAG, "BFG SDK - Rave sign in failed.");
                        mHasProfileRedirect = false;
                        mDelegate.bfgRaveSignInFailedWithError(e);
                        break;
                    case RESULT_CANCELED:
                        bfgLog.d(TAG, "BFG SDK - Rave sign in cancelled.");
                        mHasProfileRedirect = false;
                        mDelegate.bfgRaveSignInCancelled();
                        break;
                    case RESULT_SUCCESSFUL:
                        mDelegate.bfgRaveSignInSucceeded();
                        bfgLog.d(TAG, "BFG SDK - Rave sign in succeeded.");
                        // The COPPA result is reported only when the scene produced sign-up data.
                        if (signUpData != null) {
                            mDelegate.bfgRaveSignInCOPPAResult(signUpData.passedCoppaCheck);
                        }

                        // show the profile that was requested before sign in
                        if (mHasProfileRedirect) {
                            presentProfile(activity);
                            mHasProfileRedirect = false;
                        }
                        break;
                    }
                }
            }
        });

        try {
            startAuthFlowReporting(scene, "authStart", eventOrigin);

            scene.show();
        } catch (Exception e) {
            bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
            bfgLog.e(TAG, "Failed to show Rave SignIn view", e);

            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(e);
            }
        }
    }

    /**
     * Sets the showing-modal flag first, so callers that catch an exception from here or from
     * show() have to reset it. The reporting object is initialized before the origin and the shown
     * event are logged.
     */
    private void startAuthFlowReporting(ModalWindowScene scene, String eventName, String eventOrigin) {
        bfgRaveInternal.sharedInstance().setShowingRaveModal(true);

        mAuthFlowReporting = scene.getAuthFlowReporting();
        mAuthFlowReporting.init();
        mAuthFlowReporting.setOrigin(eventOrigin);
        mAuthFlowReporting.logSceneShown(eventName);

        // Starts the library for the scene's activity when its scene view manager reports STOPPED.
        if (MidaLor.getManager().getSceneViewManager().getState() == RaveSceneViewManager.ViewManagerState.STOPPED) {
            MidaLor.onStart(scene.getActivity());
        }

    }

    /**
     * Observer callback, also driven by the timed retries. For example, a first call with key 'k1'
     * and no unresolved keys finds a null previous key, so the delegate gets didChange('k1',
     * null), and a later 'k1' changes nothing. Lists of more than one unresolved key go to the
     * delegate with the current key. Other cases, such as a null key with an empty list, schedule
     * a retry if none is pending.
     */
    @Override
    public void appDataKeyStateChanged(String appDataKey, List<String> keys) {
        synchronized (mStateChangeRetryTimerLock) {
            if ((appDataKey != null) && ((keys == null) || (keys.size() == 0))) {
                String prevAppDataKey = mCurrentAppDataKey;
                mCurrentAppDataKey = appDataKey;
                if (mAppDataKeyDelegate != null && !mCurrentAppDataKey.equals(prevAppDataKey)) {
                    mAppDataKeyDelegate.bfgRaveAppDataKeyDidChange(mCurrentAppDataKey, prevAppDataKey);
                }
                noLongerWaitingForFirstADKStateChange();
            } else if (keys != null && keys.size() > 1) {
                if (mAppDataKeyDelegate != null) {
                    mAppDataKeyDelegate.bfgRaveAppDataKeyDidReturnUnresolvedKeys(keys, mCurrentAppDataKey);
                }
                noLongerWaitingForFirstADKStateChange();
            } else {
                bfgLog.d(TAG, "appDataKeyStateChanged returned null ADK and empty unresolvedKeys");
                if (mRetryUpdateADKStateTimer == null) {
                    retryUpdateADKStateLater();
                }
            }
        }
    }

    public String currentRaveId() {
        String currentId = null;
        // Returns null before MidaLor is initialized or when there is no current user.
        if (MidaLor.isInitialized()) {
            RaveUser user = MidaLor.usersManager.getCurrent();
            if (user != null) {
                currentId = user.getRaveId();
            }
        }
        return currentId;
    }

    /**
     * Returns 'none' when the user is not authenticated; otherwise it checks access tokens in a
     * fixed order, reports the first provider that has one, and falls back to 'unknown_auth'.
     */
    public String getCurrentAuthenticatedPlugin() {
        String id = "none";
        if (sharedInstance().isCurrentAuthenticated()) {
            id = "unknown_auth";
            if (MidaLor.authenticationManager.getCurrentTokenFrom("BigFish", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                id = "big_fish";
            } else if (MidaLor.authenticationManager.getCurrentTokenFrom("Facebook", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                id = "facebook";
            } else if (MidaLor.authenticationManager.getCurrentTokenFrom("Google+", RaveConnectPlugin.RaveTokenType.ACCESS) != null) {
                id = "google";
            }
        }
        return id;
    }

    public boolean getGoogleLoginEnabled() {
        return sEnableGoogleLogin;
    }

    /**
     * Enable Google Plus as an authentication option. Defaults to disabled. Cannot be changed after
     * the initial configuration of the SDK.
     *
     * @param enable A boolean identifying whether Google is enabled.
     * @throws RaveException if the Google login state has already been set.
     */
    public void setGoogleLoginEnabled(boolean enable) throws RaveException {
        if (sHasSetGoogleLoginState) {
            StringBuilder sb = new StringBuilder();

            sb.append("Rave already initialized with Google Login ");
            sb.append(sEnableGoogleLogin ? "Enabled. " : "Disabled. ");
            sb.append("Cannot reset Google support after initialization.");
            throw new RaveException(sb.toString());
        } else {
            sEnableGoogleLogin = enable;
            finalizeGoogleLoginStatus();
        }
    }
    
    /**
     * True if the stored newsletter flag is set or the user is authenticated, so an authenticated
     * user counts as signed up even if the flag was never written.
     */
    public boolean getNewsletterSignedUp() {
        boolean result;

        result = bfgSettings.getBoolean("newsletter_subscribed", false) || isCurrentAuthenticated();
       
        return result;
    }
    
    public boolean isCurrentAuthenticated() {
        return MidaLor.isAuthenticated();
    }
    
    /**
     * With no current user the method returns true, treating a missing user as a guest.
     */
    public boolean isCurrentGuest() {
        RaveUser user = MidaLor.usersManager.getCurrent();

        if (user != null ) {
            return user.isGuest();
        }

        return true;
    }

    /** 
     * 
     * @return true if the current user is a personalized user.
     */
    public boolean isCurrentPersonalized() {
        return MidaLor.isPersonalized();
    }
    
    /**
     * Guest flag of the most recent cached id that differs from the current one, or false when
     * there is no such id.
     */
    public boolean isLastGuest() {
        CachedRaveId lastCachedRaveId = lastCachedRaveId();
        return lastCachedRaveId != null ? lastCachedRaveId.mGuest : false;
    }
    
    /**
     * Id from lastCachedRaveId(), or null when the cache holds no id other than the current one.
     */
    public String lastRaveId() {
        CachedRaveId lastCachedRaveId = lastCachedRaveId();
        return lastCachedRaveId != null ? lastCachedRaveId.mId : null;
    }
    
    /**
     * Allows the current logged in Rave user to logout and become a guest user.
     */
    public void logoutCurrentUser() {
    	// A user who is neither authenticated nor personalized is left as is.
    	if (isCurrentAuthenticated() || isCurrentPersonalized()) {
    		MidaLor.logOut();
    	}
    }
    
    /**
     * Calls the two-argument form with no event origin and lets its exception propagate.
     */
    public void logoutCurrentUserWithScene(Activity activity) throws RaveException {
        try {
            logoutCurrentUserWithScene(activity, null);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Allows the current logged user to logout and become a guest user.
     * A confirmation dialog is displayed informing the user of the action
     * they are about to take.
     *
     * @param activity The activity which presents the logout scene.
     * @param eventOrigin The source which requested the sign out scene.
     * @throws RaveException if the activity is null.
     */
    public void logoutCurrentUserWithScene(final Activity activity, String eventOrigin) throws RaveException {
        if (activity == null) {
            throw new RaveException("NullPointerException: Activity instance cannot be null.");
        }

        // Returns without showing anything while another modal is open; guest users also get no
        // scene.
        if(bfgRaveInternal.sharedInstance().showingRaveModal()) {
            return;
        }
        
        if (!isCurrentGuest()) {
            RaveSignOutScene scene = new RaveSignOutScene(activity);
            scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                @Override
                public void onSceneComplete(
                        RaveCallbackResult result, BigFishSignUpData signUpData,
                        RaveException raveException) {
                    // The completion only logs the result, and only when a delegate is set and no
                    // exception came back; reporting is finished in every case.
                    if (isDelegateSet()) {
                        if (raveException == null) {
                            String statusMessage = String.format("SignOut scene completed with status %s", result.toString());
                            bfgLog.debug(TAG, statusMessage);
                        }
                    }

                    finishAuthFlowReporting();
                }
            });

            try {
                startAuthFlowReporting(scene, "sign out", eventOrigin);

                scene.show();
            } catch (Exception e) {
                // Clears the showing-modal flag set by startAuthFlowReporting before rethrowing to
                // the caller.
                bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
                throw e;
            }
        }
    }

    /**
     * Keeps the id cache current, then maps the status to delegate calls, and finally passes the
     * raw status to the external listener.
     */
    @Override
    public void onLoginStatusChanged(RaveLoginStatus status, RaveException error) {
        if (MidaLor.getCurrentUser() != null) {
            synchronized (mCachedRaveIds) {
            // An entry is appended only when the cache is empty or its newest id differs from the
            // current one, so repeated callbacks for the same user add nothing. An id seen
            // earlier, but not as the newest entry, is appended again.
            if(mCachedRaveIds.size() == 0 || !((bfgRaveInternal)bfgRave.sharedInstance()).raveId().equals(mCachedRaveIds.get(mCachedRaveIds.size() - 1).mId)) {
                mCachedRaveIds.add(new CachedRaveId(MidaLor.getCurrentUser()));

                List<CachedRaveId> tmpCachedRaveIds = mCachedRaveIds;
                // Trims from the oldest end; with 11 entries, one removal leaves 10.
                while(tmpCachedRaveIds.size() > MAX_CACHED_IDS) {
                    tmpCachedRaveIds.remove(0);
                }

                NSNotification rename = NSNotification.notificationWithName(BFG_RAVE_ID_CHANGED, null);
                NSNotificationCenter.defaultCenter().postNotification(rename, 0L);

                // The list is saved asynchronously after each append.
                saveCachedIds();
            }
            }
        }

        switch(status) {
        case ERROR:
            if (isDelegateSet()) {
                bfgLog.d(TAG, "BFG SDK - Rave error when login status changed.");
                if(isDelegateSet()) {
                    mDelegate.bfgRaveUserLoginError(error);
                }
            }
            break;
        case LOGGED_IN:
            if (isDelegateSet()) {
                bfgLog.d(TAG, "BFG SDK - Rave user logged in.");
                LoginDetails details = new LoginDetails();
                details.loginViaCAL = mCalRequested;
                // Uses the same previousRaveId rule as the initialization callback; with [a, b]
                // cached after b was appended, previousRaveId is a.
                details.previousRaveId = (mCachedRaveIds.size() > 1) ? mCachedRaveIds.get(mCachedRaveIds.size() - 2).mId : null;
                if (isDelegateSet()) {
                    mDelegate.bfgRaveUserDidLogin(details);
                }
                mCalRequested = false;
            }
            break;
        case LOGGED_OUT:
            bfgLog.d(TAG, "BFG SDK - Rave user logged out.");

            if (isDelegateSet()) {
                mDelegate.bfgRaveUserDidLogout();
            }
            break;
        default:
            break;
        }

        // Called for every status, including the ones the switch ignores.
        if (null != mExternalLoginStatusListener) {
            mExternalLoginStatusListener.onLoginStatusChanged(status, error);
        }
    }

    /**
     * Initiates a cross-app login (CAL).
     * @param activity The calling activity.
     */
    public void performCrossAppLogin(Activity activity) {
        // Sets the cross-app flag before the check starts, so the next login report carries
        // loginViaCAL true. Only errors are reported here, and logins arrive through the
        // login-status callbacks.
        mCalRequested = true;
        BigFishScenePack.checkCrossAppLogin(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                if (e != null) {
                    if (isDelegateSet()) {
                        mDelegate.bfgRaveUserLoginError(e);
                    }
                }
            }
        });
    }
    
    public void presentNewsletterSignUp(Activity activity) {
        presentNewsletterSignUp(activity, null);
    }

    /**
     * When the current user has not logged in, present the login screen to them
     * to sign up for the newsletter.
     * If the current user has already logged in, this method does not take any action.
     *
     * @param activity The activity which presents the login screen.
     * @param eventOrigin The source which initiated the sign up request.
     */
    public void presentNewsletterSignUp(final Activity activity, String eventOrigin) {
        // Report a null activity to the delegate instead of passing it on to Rave.
        if (activity == null) {
            bfgLog.e(TAG, "Cannot present newsletter scene, activity instance cannot be null.");

            RaveException error = new RaveException("NullPointerException: Activity instance cannot be null.");

            if(isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(error);
            }

            return;
        }

        // Also returns silently while another modal is showing, with no delegate callback.
        if (bfgRaveInternal.sharedInstance().showingRaveModal() || MidaLor.isAuthenticated()) {
            return;
        }

        try {
            RaveSignUpEmailScene scene = new RaveSignUpEmailScene(activity, "", true);
            scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                @Override
                public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException e) {

                    finishAuthFlowReporting();

                    if (isDelegateSet()) {
                        switch (result) {
                            case RESULT_ERROR:
                                mDelegate.bfgRaveSignInFailedWithError(e);
                                break;
                            case RESULT_CANCELED:
                                mDelegate.bfgRaveSignInCancelled();
                                break;
                            case RESULT_SUCCESSFUL:
                                // The newsletter flag is saved before the delegate hears of
                                // success, so getNewsletterSignedUp already returns true inside
                                // the callback.
                                setNewsletterSignedUp(true);
                                mDelegate.bfgRaveSignInSucceeded();
                                break;
                        }
                    }
                }
            });
            startAuthFlowReporting(scene, "newsletter signup", eventOrigin);

            scene.show();
        } catch (RaveAlreadyAuthenticatedException e) {
            // Should never happen since we check is user is logged in at start of this method; but just in case...
            bfgLog.w(TAG, "Ignoring RaveAlreadyAuthenticatedException exception. It should never happen, but we are logged in, so OK.");
        } catch (Exception e) {
            // Resets the flag set by startAuthFlowReporting, since the scene did not open.
            bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
            bfgLog.e(TAG, e.getMessage());

            if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(e);
            }
        }
    }
    
    /**
     * When the current user is a guest, present the login screen to them to
     * sign in to BigFish. When the current user is already logged in, then
     * present the profile screen to them.
     *
     * @param activity The activity which presents the profile screen.
     */
    public void presentProfile(Activity activity) {
        presentProfile(activity, null);
    }

    /**
     * When the current user is a guest, present the login screen to them to
     * sign in to BigFish. When the current user is already logged in, then
     * present the profile screen to them.
     *
     * @param activity The activity which presents the profile screen.
     * @param eventOrigin The controller which is requesting the profile view.
     */
    public void presentProfile(Activity activity, String eventOrigin) {
        // If the player is not yet logged in or if they are a guest player, go to the authentication screen
        if (!bfgRaveInternal.sharedInstance().showingRaveModal()
                && (!MidaLor.isLoggedIn() || MidaLor.isLoggedInAsGuest())) {
            mHasProfileRedirect = true; // if the player logs in, we will then present the profile screen
            presentSignIn(activity, eventOrigin);
        } else {
            // Show the profile scene
            mCalRequested = false;

            // modalCanShow checks both initialization and an open modal before showProfile runs.
            Exception error = modalCanShow("Profile");

            if (error == null) {
                showProfile(activity, eventOrigin);
            } else if (isDelegateSet()) {
                mDelegate.bfgRaveProfileFailedWithError(error);
            }
        }
    }
    
    public void presentSignIn(Activity activity) {
        presentSignIn(activity, null);
    }

    public void presentSignIn(Activity activity, String eventOrigin) {
        // Unlike presentProfile, an open modal makes this return silently without a delegate
        // callback; a library that is not yet initialized is reported through
        // bfgRaveSignInFailedWithError.
        if (!bfgRaveInternal.sharedInstance().showingRaveModal()) {
            mCalRequested = false;

            Exception error = modalCanShow("Sign In");

            if(error == null) {
                showSignIn(activity, eventOrigin);
            } else if (isDelegateSet()) {
                mDelegate.bfgRaveSignInFailedWithError(error);
            }
        }
    }
    
    /**
     * Replaces any previous delegate; null turns callbacks off, and isDelegateSet then logs each
     * one it skips.
     */
    public void setDelegate(bfgRaveDelegate delegate) {
    	mDelegate = delegate;
    }

    /**
     * Stores the flag and writes the settings at once.
     */
    public void setNewsletterSignedUp(boolean isSignedUp) {
        bfgSettings.set("newsletter_subscribed", isSignedUp);
        bfgSettings.write();
    }
    
    /**
     * Only one external listener is kept, and each call replaces the previous one.
     */
    public void setupLoginStatusCallbackWithExternalCallback(
            RaveLoginStatusListener listener) {
        mExternalLoginStatusListener = listener;
    }
}
