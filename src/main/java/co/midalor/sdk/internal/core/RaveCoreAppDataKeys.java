package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.List;

public interface RaveCoreAppDataKeys {
    void unresolveKeys(RaveCompletionListener listener, List<String> keys);
    /** Fetches the key state and tells the state observer of a change. */
    void updateStatus(RaveCompletionListener listener);
}
