/*
 * Extends bfgRave with a singleton that reads the Rave id from the MidaLor SDK, remembers the
 * first volatile id seen before the SDK initializes, and queues listeners until a Rave id exists.
 * Queued listeners are released on a login status change once currentRaveId is non-null. It also
 * tracks whether a Rave modal is showing and suppresses placements while it is.
 */
package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.RaveLoginStatusListener;

import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

public class bfgRaveInternal extends bfgRave {
    private static final String TAG = "bfgRaveInternal";
    // the bfg Default ID is all zeros.
    public static final String DEFAULT_RAVE_ID = "00000000000000000000000000000000";

    public static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";

    private static bfgRaveInternal sInstance = null;
    private bfgRaveInternal(){
        super();
    }
    synchronized public static bfgRaveInternal sharedInstance() {
        if(sInstance == null){
            sInstance = new bfgRaveInternal();
        }
        return  sInstance;
    }

    /**
     * Set by raveId only while MidaLor is uninitialized and this is still null; clearVolatileId
     * resets it so the next uninitialized read records again.
     */
    protected String mVolatileRaveId = null;

    public String raveId() {
        String rave;
        // A RuntimeException from the SDK is logged and turned into a null result.
        try {
            rave = MidaLor.getVolatileRaveId();
        } catch(RuntimeException re) {
            bfgLog.e(TAG, "Got a run time exception getting the volatile Rave Id", re);
            rave = null;
        }

        // before Rave is initialized, remember the first volatile id seen
        if (!MidaLor.isInitialized() && (mVolatileRaveId == null)){
            // If rave is null the field stays null, so a later call can still record a real id.
            mVolatileRaveId = rave;
        }
        return rave;
    }

    public String getVolatileRaveId() {
        return mVolatileRaveId;
    }

    public void clearVolatileId(){
        mVolatileRaveId = null;
    }

    /**
     * Returns null unless Rave is initialized and a current user exists.
     */
    public String hmid() {
        if (bfgRave.sharedInstance().isRaveInitialized()) {
            if (MidaLor.getCurrentUser() != null) {
                return MidaLor.getCurrentUser().getThirdPartyId();
            }
        }
        return null;
    }

    public interface RaveIdListener {
        public void onComplete(String raveId);
    }
    private List<RaveIdListener> mRaveIdListeners = new ArrayList<RaveIdListener>();

    public void waitForRaveId(RaveIdListener raveIdListener){
        if(raveIdListener == null){
            return;
        }

        String raveId = bfgRave.sharedInstance().currentRaveId();
        // Calls back at once when an id already exists; otherwise the listener waits in the list.
        if (raveId != null){
            raveIdListener.onComplete(raveId);
        } else {
            mRaveIdListeners.add(raveIdListener);
        }

    }

    @Override
    public void onLoginStatusChanged(RaveLoginStatusListener.RaveLoginStatus status, RaveException error) {
        super.onLoginStatusChanged(status, error);
        removeWaitingListenersOnComplete();
    }

    /**
     * While the id is still null the listeners stay queued for the next login status change.
     */
    protected void removeWaitingListenersOnComplete(){
        String rave = bfgRave.sharedInstance().currentRaveId();
        if (rave != null){
            for(RaveIdListener raveIdListener : mRaveIdListeners){
                raveIdListener.onComplete(rave);
            }
            mRaveIdListeners.clear();
        }
    }

    private boolean mIsShowingRaveModal = false;
    /**
     * Forwards the flag to placements, so placements are suppressed exactly while the modal is
     * marked as showing.
     */
    public void setShowingRaveModal(boolean isShowingRaveModal) {
        mIsShowingRaveModal = isShowingRaveModal;
        bfgPlacementsInternal.sharedInstance().setSuppressPlacement(isShowingRaveModal);
    }
    public boolean showingRaveModal() {
        return mIsShowingRaveModal;
    }

}
