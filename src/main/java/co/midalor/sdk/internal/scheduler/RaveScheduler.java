package co.midalor.sdk.internal.scheduler;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.RaveCoreContacts;

/**
 * Work due when an activity starts: each plugin's friend sync, which runs only where it is
 * enabled and its update interval has passed.
 */
public class RaveScheduler {
    public void checkTasksAndExecute() {
        if (!MidaLor.isLoggedIn()) {
            return;
        }
        for (RaveConnectPlugin plugin : MidaLor.authenticationManager.getConnectPlugins()) {
            ((RaveCoreContacts) MidaLor.contactsManager).tryFriendsSync(plugin.getKeyName(), false, null);
        }
    }
}
