package com.telvator.bfglib;

import android.app.Activity;

import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.upsight.android.Upsight;
import com.upsight.android.UpsightContext;
import com.upsight.android.analytics.event.milestone.UpsightMilestoneEvent;
import com.upsight.android.googlepushservices.UpsightPushBillboard;
import com.upsight.android.marketing.UpsightBillboard;
import com.upsight.android.marketing.UpsightBillboardHandlers;
import com.upsight.android.marketing.UpsightPurchase;
import com.upsight.android.marketing.UpsightReward;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * PlayHaven (Upsight) placement implementation
 * bfgPHPlacement implements the bfgPlacementsInternal.PlacementProvider interface
 */
public class bfgPHPlacement implements bfgPlacementsInternal.PlacementProvider {
    public static final String TAG = "bfgPHPlacement";
    /**
     * Created eagerly. initialize() sets up the Upsight context and registers the provider only on
     * its first call.
     */
    private static bfgPHPlacement sSharedInstance = new bfgPHPlacement();

    private UpsightContext mUpsight;
    private UpsightBillboard mPushBillboard, mPlacementBillboard;
    private String mPresentingPlacement;
    private Activity mCurrentActivity;
    private boolean mInitialized;


    /*
     * Since there is only one singleton instance per class, this constructor is private to prevent
     * instantiation from outside this class.
     */
    private bfgPHPlacement() {
    }

    /**
     * Returns the "playhaven" setting for the given field, or the default value if not set
     */
    @SuppressWarnings("unchecked")
    private static Object getPHSetting(String field, Object defaultValue)
    {
        Object value = defaultValue;
        Hashtable<String, Object> dict = (Hashtable<String, Object>) bfgSettings.get("playhaven");
        if (dict != null) {
            Object setting = dict.get(field);
            if (setting != null) {
                value = setting;
            }
        }
        return value;
    }

    /**
     * @methodtype Public
     * @methodproperty
     * @callon Public
     * @threading Main, Unity, Background
     * Method to get the initialized instance of bfgPlayHaven
     *
     * This method can be safely be called from any thread
     * @returns The initialized instance of bfgPlayhaven
     */
    public static synchronized bfgPHPlacement initialize() {
        if (!sSharedInstance.mInitialized) {
            sSharedInstance.mInitialized = true;
            sSharedInstance.mUpsight = Upsight.createContext(bfgManager.getBaseContext());
            bfgPlacementsInternal.registerProvider(sSharedInstance);
        }
        return sSharedInstance;
    }

    /**
     * bfgPlacementsInternal.PlacementProvider interface implementation
     */

    /**
     * @methodtype Public
     * @methodproperty
     * @callon Public
     * @threading Main, Unity, Background
     * Method to determine whether playhaven is enabled
     * playhaven is enabled by default, unless start and end dates say otherwise
     *
     * This method can be safely be called from any thread
     * @returns Boolean value which represents whether PlayHaven is enabled or disabled
     */
    public boolean isEnabled() {
        boolean enable;
        String startDate = (String) getPHSetting("start_datetime", null);
        String endDate = (String) getPHSetting("end_datetime", null);

        // Without a start date Playhaven stays enabled whatever the end date. Otherwise
        // bfgUtils.isDateEnabled decides.
        if ( startDate == null ) {
            enable = true;
        } else if ( bfgUtils.isDateEnabled(startDate, endDate) ) {
            enable = true;
        } else {
            enable = false;
        }

        if ( enable ) {
            bfgLog.debug(TAG, "Playhaven is enabled");
        } else {
            bfgLog.debug(TAG, "Playhaven is disabled " + startDate + endDate);
        }

        return enable;
    }
    
    /**
     * @methodtype Public
     * @methodproperty
     * @callon Public
     * @threading Main, Unity, Background
     * Utility function to return whether or not PlayHaven is currently presenting content.
     * Returns boolean of whether mPresentingPlacement is null or not
     *
     * @returns Boolean value of whether or not mPresentingPlacement is set
     */
    public boolean isPresenting() {
        // True from beginPlacementPresentation until endPlacementPresentation.
        return mPresentingPlacement != null;
    }
    
    private static void beginPlacementPresentation(String placement)
    {
    	// Set before the notification is posted, so observers of CONTENT_LOADED see isPresenting()
    	// as true.
    	sSharedInstance.mPresentingPlacement = placement;
    	
    	NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        if (notificationCenter != null) {
            Hashtable<Object, Object> dictionary = new Hashtable<Object, Object>();
            dictionary.put("contentName", placement);
            NSNotification notification = NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED", dictionary);
            notificationCenter.postNotification(notification, 0);
        }
        
        // Other placements are suppressed and the app paused until endPlacementPresentation
        // reverses both.
        bfgPlacements.sharedInstance().setSuppressPlacement(true);
        
        bfgManager.pauseApp();    
    }
    
    private static void endPlacementPresentation()
    {
    	// Clean up the placement that just finished
    	if (sSharedInstance.mPlacementBillboard != null)
    	{
    		// Only the placement billboard is torn down here. The push billboard lives from
    		// onResume to onPause.
    		sSharedInstance.mPlacementBillboard.destroy();
    		sSharedInstance.mPlacementBillboard = null;
    	}
    	
    	sSharedInstance.mPresentingPlacement = null;
    	
    	bfgPlacements.sharedInstance().setSuppressPlacement(false);
    	NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        Hashtable<Object, Object> dictionary = new Hashtable<Object, Object>();

        NSNotification notification = NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED", dictionary);
        notificationCenter.postNotification(notification, 0);
    	
        bfgManager.resumeApp();
    }
    
    private static void handleRewards(List<UpsightReward> rewards)
    {
        for (UpsightReward reward : rewards) {
            int quantity = reward.getQuantity();
            String rewardName = reward.getProduct();
            JSONObject rewardReceipts = reward.getSignatureData();
            Hashtable<Object, Object> dictionary = new Hashtable<Object, Object>();
            if (rewardName != null) {
                dictionary.put("rewardName", rewardName);
            }
            // The reward quantity is posted as an Integer, while handlePurchases posts the
            // purchase quantity as a String.
            dictionary.put("rewardQuantity", quantity);
            if (rewardReceipts != null) {
                dictionary.put("rewardReceipts", rewardReceipts);
            }
            NSNotification notification = NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD", dictionary);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
    }

    private static void handlePurchases(List<UpsightPurchase> purchases)
    {
        for (UpsightPurchase purchase : purchases) {
            NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
            if (notificationCenter != null) {
            	String purchaseProductID = purchase.getProduct();
                String purchaseQuantity = Integer.toString(purchase.getQuantity());
                Hashtable<Object, Object> userInfo = new Hashtable<Object, Object>();
                if (purchaseProductID != null) {
                    userInfo.put("purchaseProductID", purchaseProductID);
                }
                if (purchaseQuantity != null) {
                    userInfo.put("purchaseQuantity", purchaseQuantity);
                }
                NSNotification notification = NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", userInfo);
                notificationCenter.postNotification(notification, 0);
            }
        }
    }

    /**
     * @methodtype Public
     * @methodproperty
     * @callon Public
     * @threading Main
     * Triggers a placement.
     * In debug mode, asks the user how the placement should be handled instead.
     * 
     * Must be called on the main thread.
     */
    public void logPlacement(String placementName) {
        // Debug mode is checked before the Rave and presenting checks, so in debug it always
        // prompts.
        if (!mInitialized) {
            bfgLog.e(TAG, "Attempted to log " + placementName + " before Upsight singleton mInitialized.");
        } else if (bfgPlacementsInternal.getDebugMode()) {
            bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placementName);
        } else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            bfgLog.e(TAG, "Not logging placement: Rave modal is currently displaying.");
        } else if (mPresentingPlacement != null) {
            bfgLog.i(TAG, "Deferring placement: placement already presenting.");
            bfgPlacementsInternal.deferPlacement(placementName, sSharedInstance);
        } else if (mCurrentActivity == null) {
            bfgLog.e(TAG, "Not logging placement: current activity is null.");
        } else {
            bfgLog.d(TAG, "BFG SDK - logPlacement " + placementName);
            // The previous billboard is destroyed first, so at most one placement billboard
            // exists.
            if (mPlacementBillboard != null) {
                mPlacementBillboard.destroy();
            }
            mPlacementBillboard = UpsightBillboard.create(mUpsight, placementName,
                    new PlacementHandler(mCurrentActivity));
            // The billboard is created before the milestone is recorded, so its handler is in
            // place when content for the milestone arrives.
            UpsightMilestoneEvent.createBuilder(placementName).record(mUpsight);
        }
    }


    /*
     * Handles content delivered through push messages
     */
    private static class PushHandler extends UpsightBillboardHandlers.DefaultHandler {
        PushHandler(Activity activity) {
            super(activity);
        }
        @Override
        public UpsightBillboard.AttachParameters onAttach(String placementId) {
        	// Push content does not check suppression, unlike PlacementHandler.
        	beginPlacementPresentation(placementId);        	
        	return super.onAttach(placementId);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            endPlacementPresentation();
        }

        @Override
        public void onRewards(List<UpsightReward> rewards) {
            handleRewards(rewards);
        }

        @Override
        public void onPurchases(List<UpsightPurchase> purchases) {
            handlePurchases(purchases);
        }

    }

    private static class PlacementHandler extends UpsightBillboardHandlers.DefaultHandler {

        PlacementHandler(Activity activity) {
            super(activity);
        }

        @Override
        public UpsightBillboard.AttachParameters onAttach(String placementId) {
        	UpsightBillboard.AttachParameters parms = null;
        	
        	// While placements are suppressed, the placement is deferred and null is returned
        	// instead of attach parameters, so nothing is shown now.
        	if (bfgPlacementsInternal.getSuppressPlacement())
        	{
        		bfgLog.i(TAG, "Deferring placement: placements suppressed.");
                bfgPlacementsInternal.deferPlacement(placementId, sSharedInstance);
                return parms;
        	}
        	
        	beginPlacementPresentation(placementId);
        	parms = super.onAttach(placementId);
        	
        	return parms;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            endPlacementPresentation();
        }

        @Override
        public void onRewards(List<UpsightReward> rewards) {
            handleRewards(rewards);
        }

        @Override
        public void onPurchases(List<UpsightPurchase> purchases) {
            handlePurchases(purchases);
        }
    }

    @Override
    public void onResume(Activity activity) {
        // Kept for logPlacement. It is null between onPause and onResume, and placements are not
        // logged then.
        mCurrentActivity = activity;

        /*
         * If a placement was still presenting when the activity was paused, close it out here.
         */
        if ( isPresenting() ) {
            endPlacementPresentation();
        }

        /*
         * if it has been configured by now, set up a pushBillboard handler.
         */
        if ( isEnabled() && bfgKontagent.sharedInstance().isReadyForUpsight() ) {
            mPushBillboard = UpsightPushBillboard.create(mUpsight, new PushHandler(mCurrentActivity));
        }
    }

    @Override
    public void onPause() {
        mCurrentActivity = null;

        if (mPushBillboard != null) {
            mPushBillboard.destroy();
        }
    }
   
}
