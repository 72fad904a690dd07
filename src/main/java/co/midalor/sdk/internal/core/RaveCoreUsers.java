package co.midalor.sdk.internal.core;

import java.util.Collection;

public interface RaveCoreUsers {
    /** Tells the current user's observers which keys changed. */
    void fireUserDataChanged(Collection<String> changedKeys);
}
