package co.midalor.sdk.ui;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;

/**
 * Starts and stops friend sync for one connect plugin ("Facebook", "Google+", "Phonebook").
 */
public class RaveConnectFriendsController {
    private final String mPluginKeyName;

    public RaveConnectFriendsController(String pluginKeyName) {
        mPluginKeyName = pluginKeyName;
    }

    public boolean isEnabled() {
        return MidaLor.contactsManager.isFriendSyncEnabled(mPluginKeyName);
    }

    /** Stops the sync when it runs, starts it otherwise. */
    public void toggle(RaveCompletionListener listener) {
        if (isEnabled()) {
            MidaLor.contactsManager.stopFriendSyncFor(mPluginKeyName);
            if (listener != null) {
                listener.onComplete(null);
            }
        } else {
            MidaLor.contactsManager.startFriendSyncFor(mPluginKeyName, listener);
        }
    }
}
