// Stand-in for the Facebook Android SDK 4.x's LoginManager (a sign-in service's SDK, not rebuilt):
// a login is granted at once, as a user who accepts would: it makes an access token for the
// application id set on FacebookSdk, holding the permissions already granted plus those asked for,
// for a user id the stand-in makes once per run; the token value is that user id, a dot and a random
// part, so that a stand-in login server can tell the user from the token. The token becomes the
// current one and the registered callback gets it. No activity is started.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final LoginManager sInstance = new LoginManager();

    private final String userId = String.valueOf(100000000000000L + (new Random().nextLong() & 0xFFFFFFFFFFFL));
    private volatile FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    /** Recovers from a login error by logging in again with the permissions the current token holds. */
    public void resolveError(Activity activity, GraphResponse response) {
        AccessToken current = AccessToken.getCurrentAccessToken();
        logIn(current != null ? current.getPermissions() : Collections.<String>emptySet());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        Set<String> granted = new HashSet<String>(permissions);
        Set<String> declined = new HashSet<String>();
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            granted.addAll(current.getPermissions());
            declined.addAll(current.getDeclinedPermissions());
            declined.removeAll(granted);
        }
        Date now = new Date();
        AccessToken token = new AccessToken(userId + "." + UUID.randomUUID().toString().replace("-", ""),
                FacebookSdk.getApplicationId(), userId, granted, declined, AccessTokenSource.WEB_VIEW,
                new Date(now.getTime() + TOKEN_LIFETIME_MS), now);
        AccessToken.setCurrentAccessToken(token);
        FacebookCallback<LoginResult> answer = callback;
        if (answer != null) {
            answer.onSuccess(new LoginResult(token));
        }
    }
}
