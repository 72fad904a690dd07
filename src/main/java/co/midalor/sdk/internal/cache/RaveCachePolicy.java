/*
 * Clears cached user state on session events: logout empties the Me manager's cache, the access
 * token cache and the app data keys cache, while a new-user reset keeps the meta user's entry. The
 * init and login hooks do nothing; the context is used only for the token cache calls.
 */
package co.midalor.sdk.internal.cache;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.RaveAccessTokenManager;
import co.midalor.sdk.internal.RaveMeManager;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;

public class RaveCachePolicy {
    private Context context;

    public static String TAG = "RaveCachePolicy";

    public RaveCachePolicy(Context context) {
        this.context = context;
    }

    public void onRaveInit() {
    }

    public void onLogin() {
    }

    public void onLogout() {
        RaveMeManager meManager = MidaLor.getManager().getMeManager();
        meManager.getCache().clear();
        RaveAccessTokenManager.clearCache(context);
        MidaLor.appDataKeysManager.clearCache();
    }

    public void resetForNewUser() {
        RaveMeManager meManager = MidaLor.getManager().getMeManager();
        // Requires the authentication manager to be a RaveCoreAuthentication, or the cast throws.
        RaveMetaUser metaUser = ((RaveCoreAuthentication) MidaLor.authenticationManager).getMetaUser();
        // Unlike onLogout, the app data keys cache is left untouched here.
        meManager.getCache().clearExcept(metaUser.getRaveId());
        RaveAccessTokenManager.clearCache(context);
    }

}
