/*
 * The contract for users' app data keys. Each asynchronous fetch (available, selected, unresolved
 * or per-user keys) reports through a listener carrying the result and any RaveException.
 * selectKey and deactivateKey change the key state and report through a completion listener. An
 * observer can be set to hear of changes in the selected and unresolved keys, and
 * getLastSelectedKey answers without a callback.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

public interface RaveAppDataKeysManager {
    interface AppDataKeyListListener {
        void onComplete(List<String> keys, RaveException error);
    }

    interface AppDataKeySetListener {
        void onComplete(List<RaveAppDataKeyUserPair> keySet, RaveException error);
    }

    interface AppDataKeyListener {
        void onComplete(String key, RaveException error);
    }

    interface RaveAppDataKeysStateListener {
        /**
         * One reply carries the selected key together with the rejected and unresolved key lists.
         */
        void onComplete(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys, RaveException error);
    }

    interface RaveAppDataKeysStateObserver {
        void appDataKeyStateChanged(String selectedKey, List<String> unresolvedKeys);
    }

    void fetchAvailable(AppDataKeyListListener listener);
    void fetchUserKeySet(List<String> raveIds, AppDataKeySetListener listener);
    void fetchUserKeySetForContacts(AppDataKeySetListener listener);
    void fetchUserKey(String raveId, AppDataKeyListener listener);
    void fetchSelected(AppDataKeyListener listener);
    void fetchUnresolved(AppDataKeyListListener listener);
    void fetchCurrentState(RaveAppDataKeysStateListener listener);
    void selectKey(String key, RaveCompletionListener listener);
    String getLastSelectedKey();
    void deactivateKey(String key, RaveCompletionListener listener);
    void setStateObserver(RaveAppDataKeysStateObserver observer);
    /** Drops the stored keys (on logout). */
    void clearCache();
}
