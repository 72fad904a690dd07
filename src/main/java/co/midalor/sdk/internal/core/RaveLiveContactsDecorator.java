package co.midalor.sdk.internal.core;

/**
 * Decides from the live friend list whether a plugin's friends need a sync.
 */
public interface RaveLiveContactsDecorator {
    interface NeedsSyncCallback {
        void needsSync(boolean needs);
    }

    void checkNeedsSync(NeedsSyncCallback callback);
}
