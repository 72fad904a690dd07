package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.auth.RavePluginPersistence;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.User;

public interface RaveCoreAuthentication {
    /** The session's identity; null when there is no session. */
    RaveMetaUser getMetaUser();
    /** The current user was saved; the session follows its id. */
    void onUserUpdated(User user, RaveCompletionListener listener);
    /** Makes sure the plugin has a token, asking it for a new one when it has none. */
    void acquireToken(RaveConnectPlugin plugin, RaveCompletionListener listener);
    RavePluginPersistence getPluginPersistenceManager();
}
