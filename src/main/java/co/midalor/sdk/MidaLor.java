/*
 * Static entry point of the login SDK. initializeRave starts RaveSystemManager with the config and
 * builds the five public managers. It then registers the default plugins found by class name, then
 * the plugins collected by registerPlugin, and finally starts the session. The user status checks
 * read the current user and the authentication manager's meta user, and answer false or null
 * before the SDK is initialized. Activity lifecycle calls are forwarded to the system manager and
 * to every registered plugin. Progress UI goes through a replaceable RaveProgressDisplay, which is
 * a ProgressDialog by default.
 */
package co.midalor.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.core.RaveAppDataKeysManagerImpl;
import co.midalor.sdk.internal.core.RaveAuthenticationManagerImpl;
import co.midalor.sdk.internal.core.RaveContactsManagerImpl;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveSharingManagerImpl;
import co.midalor.sdk.internal.core.RaveUsersManagerImpl;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.plugin.FacebookLiveContactsDecorator;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The login SDK's entry point: starts the SDK, holds its managers and reports the login state.
 */
public class MidaLor {
    private static final String TAG = "MidaLor";

    /**
     * Loaded by class name on each start; a class absent from the build is logged and skipped.
     */
    private static final String[] DEFAULT_PLUGINS = { Constants.INTERNAL_DEFAULT_PLUGIN_FACEBOOK_CLASS,
            Constants.INTERNAL_DEFAULT_PLUGIN_GOOGLEPLUS_CLASS, Constants.INTERNAL_DEFAULT_PLUGIN_PHONEBOOK_CLASS };

    /**
     * Each manager is null until initializeRave succeeds, and is replaced by a new instance on
     * each later successful start.
     */
    public static RaveUsersManager usersManager;
    public static RaveAppDataKeysManager appDataKeysManager;
    public static RaveAuthenticationManager authenticationManager;
    public static RaveContactsManager contactsManager;
    public static RaveSharingManager sharingManager;

    private static RaveLoginStatusListener loginListener;
    /**
     * Keeps registration order; a second plugin with the same key name replaces the first in its
     * original position, so each key is registered once per start.
     */
    private static final Map<String, RaveConnectPlugin> addedPlugins = new LinkedHashMap<String, RaveConnectPlugin>();
    /**
     * The default shows a ProgressDialog; setProgressDisplay swaps it for another display.
     */
    private static RaveProgressDisplay progressDisplay = new DialogProgressDisplay();

    /**
     * Starts the SDK with the JSON configuration (may be null), registers the plugins and starts
     * the session: the stored one, else a guest one. The listener hears when the session stands.
     */
    public static void initializeRave(Context context, InputStream configStream, RaveCompletionListener listener) {
        // All managers get the application context, not the context passed in.
        Context appContext = context.getApplicationContext();
        try {
            RaveSystemManager.getInstance().init(appContext, configStream);
        } catch (Exception e) {
            // A failed system start is reported to the listener and returns before any manager is
            // built, so managers from an earlier start, if any, remain.
            RaveLog.e(TAG, "Rave initialization failed", e);
            if (listener != null) {
                listener.onComplete(e instanceof RaveException ? (RaveException) e : new RaveException(e));
            }
            return;
        }
        usersManager = new RaveUsersManagerImpl(appContext);
        appDataKeysManager = new RaveAppDataKeysManagerImpl(appContext);
        RaveAuthenticationManagerImpl authentication = new RaveAuthenticationManagerImpl(appContext);
        authenticationManager = authentication;
        RaveContactsManagerImpl contacts = new RaveContactsManagerImpl(appContext);
        contactsManager = contacts;
        sharingManager = new RaveSharingManagerImpl(appContext);
        // The flag is set before plugins register and before the session starts, so isInitialized
        // is already true while the session is pending.
        RaveSystemManager.setIsInitializedInternal(true);

        for (String className : DEFAULT_PLUGINS) {
            try {
                // Catches Throwable, so a missing class, a failing constructor or a wrong type
                // each skip only that plugin.
                authentication.registerPlugin((RaveConnectPlugin) Class.forName(className).newInstance());
            } catch (Throwable t) {
                RaveLog.w(TAG, "Plugin " + className + " not loaded: " + t);
            }
        }
        // Plugins added with registerPlugin come after the defaults, in the order they were
        // registered.
        for (RaveConnectPlugin plugin : addedPlugins.values()) {
            authentication.registerPlugin(plugin);
        }
        // The Facebook live contacts decorator is installed only when the Facebook plugin loaded
        // and the setting asks for it.
        if (authentication.getConnectPlugin("Facebook") != null && RaveSettings.getAsBoolean(RaveSettings.Facebook.AlwaysUseLiveContacts)) {
            contacts.setLiveContactsDecorator(new FacebookLiveContactsDecorator(appContext));
        }
        // Runs only after every plugin, default and added, has been registered.
        authentication.startSession(listener);
    }

    public static void initializeRave(Context context, RaveCompletionListener listener) {
        initializeRave(context, null, listener);
    }

    /** Adds a connect plugin to the started SDK and to every later start. */
    public static void registerPlugin(RaveConnectPlugin plugin) {
        // Example: BigFishScenePack registers its plugin before initializeRave, so only the stored
        // entry is used, and the later start registers it.
        addedPlugins.put(plugin.getKeyName(), plugin);
        if (isInitialized()) {
            ((RaveAuthenticationManagerImpl) authenticationManager).registerPlugin(plugin);
        }
    }

    public static RaveSystemManager getManager() {
        return RaveSystemManager.getInstance();
    }

    public static boolean isInitialized() {
        return RaveSystemManager.isInitializedInternal();
    }

    /** True while the session's user has one. */
    public static boolean isLoggedIn() {
        // Returns false before start, and also when there is no meta user or it has no id.
        RaveMetaUser metaUser = isInitialized() ? ((RaveCoreAuthentication) authenticationManager).getMetaUser() : null;
        return metaUser != null && metaUser.getRaveId() != null;
    }

    public static boolean isLoggedInAsGuest() {
        RaveUser user = getCurrentUser();
        // Requires both a logged-in session and a current user flagged as a guest.
        return isLoggedIn() && user != null && user.isGuest();
    }

    public static boolean isAuthenticated() {
        RaveUser user = getCurrentUser();
        // Only ACTIVE accounts count; a PERSONALIZED user is not authenticated here, see
        // isPersonalized.
        return user != null && user.getAccountState() == RaveUser.RaveUserState.ACTIVE;
    }

    public static boolean isPersonalized() {
        RaveUser user = getCurrentUser();
        return user != null && user.getAccountState() == RaveUser.RaveUserState.PERSONALIZED;
    }

    /** True when the session was resumed from the stored user without the server. */
    public static boolean isOfflineMode() {
        // Returns false before start, because the offline flag lives in the authentication
        // manager.
        return isInitialized() && ((RaveAuthenticationManagerImpl) authenticationManager).isOffline();
    }

    public static boolean isNetworkAvailable(Context context) {
        // Only the active network counts; with no active network the answer is false.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static RaveUser getCurrentUser() {
        // Returns null before start.
        return isInitialized() ? usersManager.getCurrent() : null;
    }

    /** The session's user id, which changes with logins; throws before the SDK started. */
    public static String getVolatileRaveId() {
        // Checks the manager field rather than isInitialized, so it throws only when no start ever
        // built the manager; with no meta user it returns null.
        if (authenticationManager == null) {
            throw new RuntimeException("Rave has not yet been started.");
        }
        RaveMetaUser metaUser = ((RaveCoreAuthentication) authenticationManager).getMetaUser();
        return metaUser == null ? null : metaUser.getRaveId();
    }

    public static RaveLocale getLocale() {
        return new RaveLocale(Locale.getDefault());
    }

    /** The current user becomes a guest in a new session. */
    public static void logOut() {
        ((RaveAuthenticationManagerImpl) authenticationManager).logOut();
    }

    public static void onStart(Activity activity) {
        // The system manager gets onStart even before initialization; plugins get it only after
        // initialization.
        getManager().onStart(activity);
        if (isInitialized()) {
            for (RaveConnectPlugin plugin : authenticationManager.getConnectPlugins()) {
                plugin.onStart(activity);
            }
        }
    }

    public static void onStop(Activity activity) {
        // Unlike onStart, nothing is forwarded before start.
        if (isInitialized()) {
            getManager().onStop(activity);
            for (RaveConnectPlugin plugin : authenticationManager.getConnectPlugins()) {
                plugin.onStop();
            }
        }
    }

    public static void setLoginListener(RaveLoginStatusListener listener) {
        loginListener = listener;
    }

    /** Called by the SDK when the login state changed. */
    public static void loginStatusChanged(RaveLoginStatusListener.RaveLoginStatus status, RaveException error) {
        // Dropped while no listener is set.
        if (loginListener != null) {
            loginListener.onLoginStatusChanged(status, error);
        }
    }

    public static RaveProgressDisplay getProgress() {
        return progressDisplay;
    }

    public static void setProgressDisplay(RaveProgressDisplay display) {
        progressDisplay = display;
    }

    /** Until a scene pack installs its own: a progress dialog over the current activity. */
    private static class DialogProgressDisplay implements RaveProgressDisplay {
        /**
         * At most one dialog is held; a new show replaces it.
         */
        private ProgressDialog dialog;

        @Override
        public void show(CharSequence message, final CancelHandler cancelHandler) {
            // With no current activity, or before start, nothing is shown and the call returns.
            Activity activity = isInitialized() ? getManager().getCurrentActivity() : null;
            if (activity == null) {
                return;
            }
            dismiss();
            // The user can cancel the dialog only when a handler is given, so the cancel listener
            // runs only with a non-null handler.
            dialog = ProgressDialog.show(activity, null, message, true, cancelHandler != null, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    cancelHandler.onCancel();
                }
            });
        }

        @Override
        public void setMessage(CharSequence message) {
            if (dialog != null) {
                dialog.setMessage(message);
            }
        }

        @Override
        public void dismiss() {
            // A second call does nothing, because the field has been cleared.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }
}
