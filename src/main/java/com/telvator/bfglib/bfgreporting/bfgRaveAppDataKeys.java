package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.List;

/**
 * The <code>bfgRaveAppDataKeys</code> class provides asynchronous methods to query, react to, and
 * select a Rave App Data Key.
 *
 * @see bfgRave
 * @see bfgRaveAppDataKeyDelegate
 **/
public class bfgRaveAppDataKeys {
    private static final String TAG = bfgRaveAppDataKeys.class.getSimpleName();

    /**
     * The <code>Callback</code> class defines the handler methods that is called by
     * the <code>bfgRaveAppDataKeys</code> class when the associated methods are called.
     *
     * The methods correspond to the delegate methods in <code>bfgRaveAppDataKeyDelegate</code>
     *
     * @see bfgRaveAppDataKeyDelegate
     **/
    public interface Callback {
        /**
         * This closure is executed when the associated operation completes either successfully or as a failure.  The first
         * parameter is the current <code>appDataKey</code>.  If the <code>appDataKey</code> is <code>null</code>, then
         * either a failure occurred, or new unresolved app data keys are available.  It's important to always check
         * <code>error</code> for any failures.
         *
         * @see bfgRaveAppDataKeyDelegate#bfgRaveAppDataKeyDidChange(String, String)
         * @see bfgRaveAppDataKeyDelegate#bfgRaveAppDataKeyDidReturnUnresolvedKeys(List, String)
         * @see bfgRaveAppDataKeyDelegate#bfgRaveFetchCurrentAppDataKeyDidSucceed(String)
         * @see bfgRaveAppDataKeyDelegate#bfgRaveSelectAppDataKeyDidSucceed()
         *
         * @param currentKey
         *        The currently registered app data key.  If <code>null</code>, either a failure occurred, or the available
         *        keys need to be resolved.
         *
         * @param resolvedKey
         *        The current key of the play session.
         *
         * @param unresolvedKeys
         *   The list of unresolved Rave App Data keys that are available for the user.  These keys can be resolved to select one
         *   to associate to a play session.  This value is non-null if a choice of app data keys is available.
         *
         * @param error
         *   If an error occurred, this parameter will be non-null.
         *
         **/
        void onComplete(String currentKey, String resolvedKey, List<String> unresolvedKeys, Exception error);
    }

    /**
     * Routes Rave delegate events to the stored callbacks. The state-change callback stays
     * registered. The fetch and select callbacks are one-shot and are cleared when they fire, so
     * a new request of that kind can start.
     */
    private class RaveAppDataKeyDelegate implements bfgRaveAppDataKeyDelegate {
        @Override
        public void bfgRaveAppDataKeyDidChange(String currentKey, String resolvedKey) {
            if (mListenForStateChangeCallback != null) {
                mListenForStateChangeCallback.onComplete(currentKey, resolvedKey, null, null);
            }
        }

        @Override
        public void bfgRaveAppDataKeyDidReturnUnresolvedKeys(List<String> unresolvedKeys, String currentKey) {
            if (mListenForStateChangeCallback != null) {
                // In this case currentKey arrives in the resolvedKey slot, and the first argument
                // is null.
                mListenForStateChangeCallback.onComplete(null, currentKey, unresolvedKeys, null);
            }
        }

        @Override
        public void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException error) {
            if (mFetchCurrentAppDataKeyCallback != null) {
                Callback callback = mFetchCurrentAppDataKeyCallback;
                mFetchCurrentAppDataKeyCallback = null;
                callback.onComplete(null, null, null, error);
            }
        }

        @Override
        public void bfgRaveFetchCurrentAppDataKeyDidSucceed(String currentKey) {
            if (mFetchCurrentAppDataKeyCallback != null) {
                Callback callback = mFetchCurrentAppDataKeyCallback;
                mFetchCurrentAppDataKeyCallback = null;
                callback.onComplete(currentKey, null, null, null);
            }
        }

        @Override
        public void bfgRaveSelectAppDataKeyDidFailWithError(RaveException error) {
            if (mSelectRaveAppDataKeyCallback != null) {
                Callback callback = mSelectRaveAppDataKeyCallback;
                mSelectRaveAppDataKeyCallback = null;
                callback.onComplete(null,null,  null, error);
            }
        }

        @Override
        public void bfgRaveSelectAppDataKeyDidSucceed() {
            if (mSelectRaveAppDataKeyCallback != null) {
                // The success event carries no key, so the key saved by selectRaveAppDataKey is
                // reported.
                Callback callback = mSelectRaveAppDataKeyCallback;
                mSelectRaveAppDataKeyCallback = null;
                callback.onComplete(mCurrentAppDataKey, null, null, null);
            }
        }
    }

    private RaveAppDataKeyDelegate mRaveAppDataKeyDelegate = new RaveAppDataKeyDelegate();

    /**
     * Built eagerly. The public methods are static synchronized, so they lock on the class.
     */
    private static bfgRaveAppDataKeys sInstance = new bfgRaveAppDataKeys();
    private bfgRaveAppDataKeys() {}

    private Callback mListenForStateChangeCallback = null;
    private Callback mSelectRaveAppDataKeyCallback = null;
    private Callback mFetchCurrentAppDataKeyCallback = null;

    private String mCurrentAppDataKey;

    /**
     * A null callback is only logged and never told anything. A different callback arriving while
     * one is pending gets an immediate error, and the pending request continues. Passing the same
     * callback again is accepted and sends the request again.
     */
    private static boolean isValid(Callback priorCallback, Callback currentCallback) {
        boolean isValid = false;

        if (currentCallback == null) {
            bfgLog.w(TAG, "Required callback was not defined");
        }
        else if ((priorCallback != null) && (currentCallback != priorCallback)) {
            currentCallback.onComplete(null, null, null, new UnsupportedOperationException("Prior processing has not completed yet"));
        }
        else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Initiates a fetch the registered app data key with the Rave back-end
     *
     * This method initiates a fetch the registered app data key with the Rave back-end.
     *
     * @param callback the <code>Callback</code> to be initiated upon completion.  The first parameter is
     *   <code>currentAppDataKey</code>; a <code>null</code> value indicates a failure in which case, the callback <code>error</code>
     *   will be populated with the error information.  Both <code>resolvedKey</code> and <code>unresolvedKeys</code>
     *   will always be <code>null</code>.
     *
     * @see #selectRaveAppDataKey(String, Callback)
     **/
    public static synchronized void fetchCurrentAppDataKey(Callback callback) {
        if (isValid(sInstance.mFetchCurrentAppDataKeyCallback, callback)) {
            // The callback is stored before the request is made, so a reply arriving during the
            // call finds it.
            sInstance.mFetchCurrentAppDataKeyCallback = callback;
            // Registered only if bfgRave does not hold it yet: a registration fetches the key
            // state, and that fetch may undo a select on its way.
            if (bfgRave.sharedInstance().mAppDataKeyDelegate != sInstance.mRaveAppDataKeyDelegate) {
                bfgRave.setRaveAppDataKeyDelegate(sInstance.mRaveAppDataKeyDelegate);
            }
            bfgRave.fetchCurrentAppDataKey();
        }
    }

    /**
     * Listens for any changes to the state for the Rave App Data Key
     *
     * This method initiates a listener for any changes to the state for the Rave App Data Key.
     *
     * @param callback
     *   The <code>Callback</code> to be initiated upon any Rave App Data Key state changes.
     *
     * @see #selectRaveAppDataKey(String, Callback)
     **/
    public static synchronized void listenForStateChange(Callback callback) {
        // Replaces any earlier listener. Passing null stops state notifications, but the delegate
        // is still registered. Every call registers the delegate again.
        sInstance.mListenForStateChangeCallback = callback;
        bfgRave.setRaveAppDataKeyDelegate(sInstance.mRaveAppDataKeyDelegate);
    }

    /**
     * Selects the specified Rave App Data Key
     *
     * This method actively selects a Rave App Data Key to associate with the current play session.
     *
     * @param  currentAppDataKey
     *   The Rave App Data Key to associate with the current play session.
     *
     * @param callback
     *   The <code>Callback</code> to be initiated upon success or failure.  Upon success,
     *   <code>callback</code> is initiated with <code>currentKey</code> defined to <code>currentAppDataKey</code>,
     *   and <code>resolvedkey</code> and <code>error</code> set to <code>null</code>.
     *   Upon failure, <code>callback</code> is initiated with <code>currentKey</code>
     *   and <code>resolvedkey</code> set to <code>null</code>, and <code>error</code> set to
     *   the appropriate <code>RaveException</code>.
     *
     * @see #fetchCurrentAppDataKey(Callback)
     * @see #listenForStateChange(Callback)
     **/
    public static synchronized void selectRaveAppDataKey(String currentAppDataKey, Callback callback) {
        if (isValid(sInstance.mSelectRaveAppDataKeyCallback, callback)) {
            sInstance.mSelectRaveAppDataKeyCallback = callback;
            // Stored so the success callback can report the selected key.
            sInstance.mCurrentAppDataKey = currentAppDataKey;
            if (bfgRave.sharedInstance().mAppDataKeyDelegate != sInstance.mRaveAppDataKeyDelegate) {
                bfgRave.setRaveAppDataKeyDelegate(sInstance.mRaveAppDataKeyDelegate);
            }
            bfgRave.selectRaveAppDataKey(currentAppDataKey);
        }
    }
}
