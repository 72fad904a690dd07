package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.core.RaveContact;

public interface RaveCoreContacts {
    RaveContact createContactInstance(String displayName, String profileImageUrl, String raveId, String sourceTypeString);
    void setLiveContactsDecorator(RaveLiveContactsDecorator decorator);
    /** Syncs a plugin's friends when enabled and due (always when forced). */
    void tryFriendsSync(String source, boolean force, RaveCompletionListener listener);
}
