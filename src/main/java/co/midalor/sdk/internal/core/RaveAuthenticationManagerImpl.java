/*
 * Holds the login state: the stored session (RaveMetaUser), an offline flag, and the registered
 * connect plugins by key name. Every server call goes through send, and each answer is handled
 * asynchronously. Logins end in loggedIn, which swaps in a new token, saves the user, resets
 * caches on a change of user, rechecks plugins holding tokens and reports LOGGED_IN. Connect and
 * disconnect answers go through connectHandler. Plugin calls first run acquireToken so that a
 * token exists before the auth body is sent. Login failures report ERROR through
 * MidaLor.loginStatusChanged, while connect and disconnect answers reach only their listener.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.core.auth.RavePluginPersistence;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;
import co.midalor.util.logger.RaveLog;

import com.android.volley.Request;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sessions with the login server and the connect plugins. A session starts as a guest
 * (POST /auth/guest {"device_id"}) or with a plugin's token (POST /auth/{authKey} with the plugin's
 * auth dictionary); both answer {"token", "user", authKey: {"connected"}}. Sent within a session,
 * the same call connects the plugin's account to the session's user. The session is resumed on
 * start with GET /me. A plugin is disconnected with DELETE /me/connect/{authKey} and its state
 * read with GET /me/connect/{authKey}; these answer {authKey: {"connected"}, "user"}.
 */
public class RaveAuthenticationManagerImpl extends RaveCoreSupport implements RaveAuthenticationManager, RaveCoreAuthentication {
    /**
     * Tag for log lines, also passed to callSafely.
     */
    private static final String TAG = "RaveAuthenticationManager";

    /**
     * Insertion-ordered, so logOut and the readiness checks in loggedIn visit plugins in
     * registration order. Registering a second plugin with the same key name replaces the first.
     */
    private final Map<String, RaveConnectPlugin> plugins = new LinkedHashMap<String, RaveConnectPlugin>();
    private final RavePluginPersistence persistence;
    /**
     * Null means no session. It is loaded from storage at construction, replaced when a login
     * answer has a token, and cleared by endSession.
     */
    private RaveMetaUser metaUser;
    /**
     * Set only when startSession falls back to the stored user for lack of network; cleared by the
     * next successful loggedIn.
     */
    private boolean offline;

    public RaveAuthenticationManagerImpl(Context context) {
        super(context);
        persistence = new RavePluginPersistence(context);
        metaUser = RaveMetaUser.load(context);
    }

    public void registerPlugin(RaveConnectPlugin plugin) {
        plugins.put(plugin.getKeyName(), plugin);
        // Initialized with this manager's context after it is put in the map.
        plugin.initialize(getContext());
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * Returns at once; the handler gets the answer or the error later.
     */
    private void send(int method, String path, JSONObject body, RaveServerGateway.RaveServerJSONResponseHandler handler) {
        getServerGateway().queueRequest(getServerGateway().createJSONRequest(method, path, body, handler));
    }

    /**
     * For login failures, the global status turns ERROR before the listener hears of it.
     */
    private void fail(RaveCompletionListener listener, RaveException error) {
        MidaLor.loginStatusChanged(RaveLoginStatus.ERROR, error);
        callSafely(TAG, listener, error);
    }

    /**
     * A null listener is skipped. Anything the listener throws is logged and swallowed, so it
     * cannot escape the response handler.
     */
    private static void callSafely(RaveConnectStateListener listener, boolean connected, String identity, RaveException error) {
        if (listener == null) {
            return;
        }
        try {
            listener.onComplete(connected, identity, error);
        } catch (Throwable t) {
            RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
        }
    }

    /** Resumes the stored session, or starts a guest one unless General.AutoGuestLogin is false. */
    public void startSession(final RaveCompletionListener listener) {
        if (metaUser == null) {
            // Compared as the string "false", so an unset value or any other value starts a guest
            // session. With "false", the listener gets success with no session and no status
            // change.
            if ("false".equals(RaveSettings.get(RaveSettings.General.AutoGuestLogin))) {
                callSafely(TAG, listener, null);
            } else {
                loginAsGuest(listener);
            }
            return;
        }
        send(Request.Method.GET, "/me", null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException error) {
                if (error == null) {
                    loggedIn(response, listener);
                } else if (error instanceof RaveNoNetworkException && metaUser.getRaveId() != null) {
                    // Without the server the stored user is used until the next start.
                    offline = true;
                    MidaLor.loginStatusChanged(RaveLoginStatus.LOGGED_IN, null);
                    callSafely(TAG, listener, null);
                } else if (error instanceof RaveNoNetworkException) {
                    fail(listener, error);
                } else {
                    // Any other error drops the stored session and starts a guest session with the
                    // same listener.
                    RaveLog.w(TAG, "Stored session refused, starting a guest session: " + error.getMessage());
                    endSession();
                    loginAsGuest(listener);
                }
            }
        });
    }

    private void loginAsGuest(final RaveCompletionListener listener) {
        JSONObject body = new JSONObject();
        try {
            // The device id comes from the global manager's RaveDeviceIDManager, whose init makes
            // one when none is stored.
            body.put("device_id", MidaLor.getManager().getDeviceIdManager().getDeviceId());
        } catch (JSONException e) {
            fail(listener, new RaveException(e));
            return;
        }
        send(Request.Method.POST, "/auth/guest", body, loginHandler(listener));
    }

    /**
     * Shared by guest and plugin logins: an error fails the login, and a success goes to loggedIn.
     */
    private RaveServerGateway.RaveServerJSONResponseHandler loginHandler(final RaveCompletionListener listener) {
        return new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException error) {
                if (error != null) {
                    fail(listener, error);
                } else {
                    loggedIn(response, listener);
                }
            }
        };
    }

    /** Takes the session token (if any) and user of a login answer, then reports the login. */
    private void loggedIn(JSONObject response, RaveCompletionListener listener) {
        try {
            // The new session keeps the previous user's id until the user is saved, so that the
            // save reports the change of user.
            String previousRaveId = metaUser == null ? null : metaUser.getRaveId();
            // When "token" is absent, the current session object is kept unchanged.
            if (response.has("token")) {
                metaUser = RaveMetaUser.create(getContext(), response.getString("token"));
                metaUser.setRaveId(previousRaveId);
            }
            User user = saveUser(response);
            // Example: with stored id "A" and answer user "B", or with no previous id at all,
            // caches are reset for the new user; the same id keeps them.
            if (!user.getUuid().equals(previousRaveId)) {
                MidaLor.getManager().getCachePolicy().resetForNewUser();
            }
        } catch (JSONException e) {
            fail(listener, new RaveException(e));
            return;
        }
        offline = false;
        // Only plugins already holding a token are checked, and no listener is passed.
        for (RaveConnectPlugin plugin : plugins.values()) {
            if (plugin.getCurrentToken() != null) {
                plugin.checkReadiness(null);
            }
        }
        MidaLor.loginStatusChanged(RaveLoginStatus.LOGGED_IN, null);
        callSafely(TAG, listener, null);
    }

    /**
     * Throws JSONException when the answer has no "user" object; otherwise the parsed user is
     * saved with the parse's change set.
     */
    private User saveUser(JSONObject response) throws JSONException {
        UserParseResult result = parseIntoCurrentUser(response.getJSONObject("user"));
        saveToCurrentUser(result.user, result.changeSet, false);
        return result.user;
    }

    private void endSession() {
        // Both the in-memory session and its stored copy are dropped.
        metaUser = null;
        RaveMetaUser.clear(getContext());
    }

    private JSONObject authBody(RaveConnectPlugin plugin) throws JSONException {
        JSONObject body = new JSONObject();
        // putOpt skips null values from the plugin's dictionary. device_id is put last, so it
        // overrides a same-named dictionary key; for example, {k: v} becomes {k: v, device_id:
        // id}.
        for (Map.Entry<String, ?> entry : plugin.getRaveAuthDictionary().entrySet()) {
            body.putOpt(entry.getKey(), entry.getValue());
        }
        body.put("device_id", MidaLor.getManager().getDeviceIdManager().getDeviceId());
        return body;
    }

    /** Sends the plugin's token once it has one; failures reach onFailure. */
    private void withToken(final RaveConnectPlugin plugin, final int method, final String path, final RaveCompletionListener onFailure,
            final RaveServerGateway.RaveServerJSONResponseHandler handler) {
        // The body is built only after the token step succeeds. A JSONException while building
        // goes to onFailure, and nothing is sent.
        acquireToken(plugin, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                if (exception != null) {
                    callSafely(TAG, onFailure, exception);
                    return;
                }
                try {
                    send(method, path, authBody(plugin), handler);
                } catch (JSONException e) {
                    callSafely(TAG, onFailure, new RaveException(e));
                }
            }
        });
    }

    @Override
    public RaveConnectPlugin getConnectPlugin(String keyName) {
        return plugins.get(keyName);
    }

    @Override
    public Collection<RaveConnectPlugin> getConnectPlugins() {
        // A live view of the map's values in registration order, not a copy.
        return plugins.values();
    }

    @Override
    public String getCurrentTokenFrom(String keyName, RaveConnectPlugin.RaveTokenType tokenType) {
        RaveConnectPlugin plugin = plugins.get(keyName);
        return plugin == null ? null : plugin.getCurrentToken(tokenType);
    }

    @Override
    public void loginWith(String keyName, final RaveCompletionListener listener) throws RaveAlreadyAuthenticatedException {
        // Checked before the plugin lookup, so the exception is thrown synchronously even for an
        // unknown key.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }
        RaveConnectPlugin plugin = plugins.get(keyName);
        if (plugin == null) {
            fail(listener, new RavePluginConfigurationException("No plugin registered for " + keyName));
            return;
        }
        // Token failures go through fail, so they also set the ERROR status. A server answer goes
        // through loginHandler, just like a guest login.
        withToken(plugin, Request.Method.POST, "/auth/" + plugin.getRaveAuthKey(), new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                fail(listener, exception);
            }
        }, loginHandler(listener));
    }

    /** Answers of connecting and disconnecting: the user is saved, then the listener told. */
    private RaveServerGateway.RaveServerJSONResponseHandler connectHandler(final RaveConnectPlugin plugin, final boolean disconnect,
            final RaveCompletionListener listener) {
        return new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException error) {
                // If the user cannot be parsed, a success turns into an error, and the plugin is
                // then left as it was.
                if (error == null) {
                    try {
                        saveUser(response);
                    } catch (JSONException e) {
                        error = new RaveException(e);
                    }
                }
                // Runs only after a successful save: a disconnect logs the plugin out, and a
                // connect rechecks its readiness.
                if (error == null && disconnect) {
                    plugin.logOut();
                } else if (error == null) {
                    plugin.checkReadiness(null);
                }
                callSafely(TAG, listener, error);
            }
        };
    }

    @Override
    public void connectTo(String keyName, final RaveCompletionListener listener) {
        RaveConnectPlugin plugin = plugins.get(keyName);
        // Proceeds only when validateNotNull accepts the plugin. Token failures reach the listener
        // directly, without the login status change that loginWith makes.
        if (validateNotNull(keyName + " plugin", plugin, listener)) {
            withToken(plugin, Request.Method.POST, "/auth/" + plugin.getRaveAuthKey(), listener, connectHandler(plugin, false, listener));
        }
    }

    @Override
    public void disconnectFrom(String keyName, RaveCompletionListener listener) {
        RaveConnectPlugin plugin = plugins.get(keyName);
        if (validateNotNull(keyName + " plugin", plugin, listener)) {
            // Needs no token: the DELETE is sent with the session alone and no body.
            send(Request.Method.DELETE, "/me/connect/" + plugin.getRaveAuthKey(), null, connectHandler(plugin, true, listener));
        }
    }

    @Override
    public void fetchConnectStateOf(String keyName, final RaveConnectStateListener listener) {
        final RaveConnectPlugin plugin = plugins.get(keyName);
        if (plugin == null) {
            callSafely(listener, false, null, new RavePluginConfigurationException("No plugin registered for " + keyName));
            return;
        }
        send(Request.Method.GET, "/me/connect/" + plugin.getRaveAuthKey(), null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException error) {
                if (error != null) {
                    callSafely(listener, false, null, error);
                    return;
                }
                try {
                    // The plugin reads its own state out of the answer; unlike
                    // fetchThirdPartyInfo, nothing is saved.
                    RaveConnectPlugin.ConnectState state = plugin.mapConnectResponse(response);
                    callSafely(listener, state.isConnected, state.userId, null);
                } catch (JSONException e) {
                    callSafely(listener, false, null, new RaveException(e));
                }
            }
        });
    }

    @Override
    public void fetchThirdPartyInfo(final String source, final RaveConnectStateListener listener) {
        // source names both the path and the answer key. For source s, the request is GET
        // /me/connect/s and the state is read from s.connected, with the saved user's third-party
        // id as the identity.
        send(Request.Method.GET, "/me/connect/" + source, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, RaveException error) {
                if (error != null) {
                    callSafely(listener, false, null, error);
                    return;
                }
                try {
                    User user = saveUser(response);
                    callSafely(listener, response.getJSONObject(source).getBoolean("connected"), user.getThirdPartyId(), null);
                } catch (JSONException e) {
                    callSafely(listener, false, null, new RaveException(e));
                }
            }
        });
    }

    /** Logs every plugin out, drops the session and caches, and starts a guest session. */
    public void logOut() {
        // Plugins and the stored session are cleared before the cache reset and the LOGGED_OUT
        // status. The guest login that follows has no listener, so its outcome shows only in the
        // login status.
        for (RaveConnectPlugin plugin : plugins.values()) {
            plugin.logOut();
        }
        endSession();
        MidaLor.getManager().getCachePolicy().onLogout();
        MidaLor.loginStatusChanged(RaveLoginStatus.LOGGED_OUT, null);
        loginAsGuest(null);
    }

    @Override
    public RaveMetaUser getMetaUser() {
        return metaUser;
    }

    @Override
    public void onUserUpdated(User user, RaveCompletionListener listener) {
        // Keeps the session's user id equal to the saved user's uuid; without a session, only the
        // listener is called.
        if (metaUser != null) {
            metaUser.setRaveId(user.getUuid());
        }
        callSafely(TAG, listener, null);
    }

    @Override
    public void acquireToken(RaveConnectPlugin plugin, RaveCompletionListener listener) {
        // A token already present means success at once; otherwise the listener is handed to the
        // plugin's getNewToken.
        if (plugin.getCurrentToken() != null) {
            callSafely(TAG, listener, null);
        } else {
            plugin.getNewToken(listener);
        }
    }

    @Override
    public RavePluginPersistence getPluginPersistenceManager() {
        return persistence;
    }
}
