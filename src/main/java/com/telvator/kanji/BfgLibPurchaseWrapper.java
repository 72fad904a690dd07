/*
 * Bridges the bfgPurchase billing service to the game for one product id, which initialize sets.
 * initialize subscribes this object's handlers to purchase, billing and app-lifecycle
 * notifications, then sets up the service. A billing-ready notification triggers a
 * product-information request, and the arrival of that information triggers a restore plus any
 * purchase that was parked for lack of information. Purchase outcomes reach the game through
 * BfgLibWrapper.setEvent with code 2016 and restore outcomes with code 2017; the last argument is
 * 1 on success and 0 on failure.
 */
package com.telvator.kanji;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import java.util.Hashtable;

public class BfgLibPurchaseWrapper {

    private static final String TAG = "MARIAGLORUM-IAP";

    /**
     * Records which request was parked until product information arrives; only a parked purchase
     * is replayed later.
     */
    public static final int BFPURCHASE_ACTION_NONE = 0;
    public static final int BFPURCHASE_ACTION_PURCHASE = 1;
    public static final int BFPURCHASE_ACTION_RESTORE = 2;

    /**
     * The product configured in initialize. The no-argument overloads, the success matching and
     * the revoked list all use it, not any per-call id.
     */
    private String purchaseProductId;
    /**
     * A product id is set here only while a request is parked; null means nothing is pending.
     */
    private String purchaseInProgressProductId;
    private int purchaseInProgressActionId;
    private boolean billingAvailable;
    /**
     * Once true, getInfo returns true for any product id, not only this one; only
     * notification_productinformation_failed sets it back to false.
     */
    private boolean productInformationAcquired;
    /**
     * Keys are purchaseProductId values; destroy sets this to null.
     */
    private Hashtable<String, String> revokedProducts;

    public BfgLibPurchaseWrapper() {
        billingAvailable = false;
        productInformationAcquired = false;
        purchaseInProgressActionId = BFPURCHASE_ACTION_NONE;
        revokedProducts = new Hashtable<String, String>();
    }

    /**
     * Checks the configured product, not the id passed to restorePurchase, and returns false after
     * destroy.
     */
    private boolean isRevoked() {
        if ((revokedProducts == null) || (purchaseProductId == null))
            return false;
        return revokedProducts.containsKey(purchaseProductId);
    }

    /**
     * Reports through a Runnable handed to BfgLibWrapper.setEvent instead of calling back
     * directly; the success variant differs only in its last argument, 1.
     */
    private void onPurchaseFailed() {
        BfgLibWrapper.setEvent(new Runnable() {
            @Override
            public void run() {
                BfgLibWrapper.onBfgSdkMethodResponse(BfgLibWrapper.sharedInstance(), 2016, 0, 0);
            }
        });
    }

    private void onPurchaseSucceeded() {
        BfgLibWrapper.setEvent(new Runnable() {
            @Override
            public void run() {
                BfgLibWrapper.onBfgSdkMethodResponse(BfgLibWrapper.sharedInstance(), 2016, 0, 1);
            }
        });
    }

    /**
     * Restore outcomes mirror the purchase pair but use code 2017.
     */
    private void onRestoreFailed() {
        BfgLibWrapper.setEvent(new Runnable() {
            @Override
            public void run() {
                BfgLibWrapper.onBfgSdkMethodResponse(BfgLibWrapper.sharedInstance(), 2017, 0, 0);
            }
        });
    }

    private void onRestoreSucceeded() {
        BfgLibWrapper.setEvent(new Runnable() {
            @Override
            public void run() {
                BfgLibWrapper.onBfgSdkMethodResponse(BfgLibWrapper.sharedInstance(), 2017, 0, 1);
            }
        });
    }

    /**
     * Each string is the name of a public method below that takes one NSNotification; the names
     * must be kept in step with those methods.
     */
    private void setup() {
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_gotuserid", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation_failed", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_revoked", "NOTIFICATION_PURCHASE_REVOKED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_cancelled", "NOTIFICATION_PURCHASE_CANCELLED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_failed", "NOTIFICATION_RESTORE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_paused", "bfg_app_pause", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_playhaven_virtual_good_promotion", "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_succeeded", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_failed", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
    }

    /**
     * Uses the product id given to initialize.
     */
    public void beginPurchase() {
        this.beginPurchase(purchaseProductId);
    }

    /**
     *
     * @param productid
     */
    public void beginPurchase(String productid) {
        // Checks run in this order: connection, product information, then canStartPurchase. Any
        // early exit reports failure at once. getInfo returns false only if billing is
        // unavailable, there is no connection, or posting the request failed; the purchase is then
        // parked and may be replayed later, after the game has already seen a failure.
        Log.v(TAG, "beginPurchase: " + productid);
        if (!BfgLibWrapper.bfgManagerCheckForInternetConnection(true)) {
            Log.v(TAG, "beginPurchase no connection: " + productid);
            onPurchaseFailed();
        } else if (!this.getInfo(productid)) {
            // Get Product Information
            // The information needs to be pre-loaded with our productid
            // and then repeat this call after acquiring product information.
            Log.v(TAG, "No product information for product: " + productid);
            this.purchaseInProgressProductId = productid;
            this.purchaseInProgressActionId = BFPURCHASE_ACTION_PURCHASE;
            onPurchaseFailed();
        } else if (!bfgPurchase.sharedInstance().canStartPurchase(productid)) {
            Log.v(TAG, "beginPurchase can't start purchase: " + productid);
            onPurchaseFailed();
        } else {
            Log.v(TAG, "beginPurchase: call " + productid);
            // The return value is only logged; the real outcome arrives later through the purchase
            // notifications.
            if (!bfgPurchase.sharedInstance().beginPurchase(productid)) {
                Log.v(TAG, "beginPurchase failed");
            } else {
                Log.v(TAG, "beginPurchase succeeded");
            }
        }
    }

    /**
     * Unregisters every handler before tearing the service down, so no notification reaches this
     * object mid-teardown.
     */
    public void destroy() {
        Log.v(TAG, "destroy called");
        NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        if (notificationCenter != null)
            notificationCenter.removeObserver(this);
        // An IllegalStateException from cleanupService is logged and ignored, so revokedProducts
        // is still cleared.
        try {
            bfgPurchase.sharedInstance().cleanupService();
        } catch (IllegalStateException e) {
            Log.v(TAG, "bfgPurchase has already been cleaned up!");
        }

        revokedProducts.clear();
        revokedProducts = null;
    }


    public boolean getInfo() {
        return this.getInfo(purchaseProductId);
    }

    /**
     * If no information is cached yet, posts an acquire request to the UI thread and returns true
     * as soon as it is posted. The information itself arrives later through
     * notification_productinformation.
     */
    public boolean getInfo(String productid) {
        Log.v(TAG, "getInfo: " + productid);
        if (productInformationAcquired == true) {
            Log.v(TAG, "getInfo: previously succeeded " + productid);
            return true;
        }

        boolean rslt = false;
        if (!billingAvailable) {
            Log.v(TAG, "getInfo: billing is not available: " + productid);
        } else if (!BfgLibWrapper.checkForInternetConnection()) {
            Log.v(TAG, "getInfo: no connection" + productid);
        } else {
            try {
                // An anonymous Runnable can only capture a final local, hence the copy.
                final String productid2 = productid;
                bfgManager.getParentViewController().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bfgPurchase.sharedInstance().acquireProductInformation(productid2);
                    }
                });
                rslt = true;
                if (rslt)
                    Log.v(TAG, "getInfo succeeded");
                else
                    Log.v(TAG, "getInfo failed");
            } catch (Exception e) {
               Log.v(TAG, "getInfo failed with error", e);
            }
        }

        return rslt;
    }

    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "handleResult called.");
        return bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
    }

    public void initialize(Activity activity, String productid) {
        Log.v(TAG, "initialize called: " + productid);
        this.purchaseProductId = productid;
        this.setup();
        bfgPurchase.sharedInstance().setupService(activity);
    }

    /**
     * The service is paused and resumed on app lifecycle only after billing initialization
     * succeeded.
     */
    public void notification_application_paused(NSNotification notification) {
        Log.v(TAG, "notification_application_paused called.");
        if (billingAvailable)
            bfgPurchase.sharedInstance().stopUsingService();
    }

    public void notification_application_resumed(NSNotification notification) {
        Log.v(TAG, "notification_application_resumed called.");
        if (billingAvailable)
            bfgPurchase.sharedInstance().resumeUsingService();
    }

    /**
     * Completes the purchase immediately, with the notification object taken as the product id
     * String.
     */
    public void notification_askuser(NSNotification notification) {
        Log.v(TAG, "notification_askuser called.");
        bfgPurchase.sharedInstance().completePurchase((String) notification.getObject());
    }

    public void notification_billing_init_failed(NSNotification notification) {
        Log.v(TAG, "notification_billing_init_failed called.");
        billingAvailable = false;
    }

    /**
     * Billing readiness is what starts the first product-information request for the configured
     * product.
     */
    public void notification_billing_init_succeeded(NSNotification notification) {
        Log.v(TAG, "notification_billing_init_succeeded called.");
        billingAvailable = true;
        this.getInfo();
    }

    public void notification_gotuserid(NSNotification notification) {
        Log.v(TAG, "notification_gotuserid called: " + notification.getObject());
    }

    /**
     * Reads the product id from the payload's "purchaseProductID" entry, then requests its
     * information and starts the purchase back to back, skipping the connection and
     * canStartPurchase checks that beginPurchase makes.
     */
    public void notification_playhaven_virtual_good_promotion(NSNotification notification) {
        String purchaseProductID = (((Hashtable) notification.getObject()).get("purchaseProductID")).toString();
        Log.v(TAG, "notification_playhaven_virtual_good_promotion called; purchase productID: " + purchaseProductID);
        bfgPurchase.sharedInstance().acquireProductInformation(purchaseProductID);
        bfgPurchase.sharedInstance().beginPurchase(purchaseProductID);
    }

    /**
     * Reads price and description for the configured product, not the notification's id. It then
     * restores that product and replays a parked purchase. Because the flag above is already true,
     * the replayed beginPurchase passes its information check and cannot park again before the
     * fields are cleared. A parked restore is only cleared.
     */
    public void notification_productinformation(NSNotification notification) {
        productInformationAcquired = true;
        Hashtable rslt = bfgPurchase.sharedInstance().productInformation(purchaseProductId);
        String price = (String) rslt.get("price");
        String desc = (String) rslt.get("description");
        Log.v(TAG, String.format("Notification Product Information: '%s'\n\tDesc:\t'%s'\n\tPrice:\t'%s'", (String) notification.getObject(), desc, price));
        bfgPurchase.sharedInstance().restorePurchase(purchaseProductId);

        // Check if there is a purchase in progress.
        if (purchaseInProgressProductId != null) {
            if (purchaseInProgressActionId == BFPURCHASE_ACTION_PURCHASE)
                this.beginPurchase(purchaseInProgressProductId);
            purchaseInProgressProductId = null;
            purchaseInProgressActionId = BFPURCHASE_ACTION_NONE;
        }
    }

    /**
     * Information must be fetched again after this. A parked request is dropped only if its id
     * matches the notification's, ignoring case.
     */
    public void notification_productinformation_failed(NSNotification notification) {
        Log.v(TAG, "notification_productinformation_failed called: "+ (String) notification.getObject());
        productInformationAcquired = false;

        // Check if this was halting a purchase in progress?
        if (purchaseInProgressProductId != null && purchaseInProgressProductId.equalsIgnoreCase((String) notification.getObject())) {
            purchaseInProgressProductId = null;
            purchaseInProgressActionId = BFPURCHASE_ACTION_NONE;
        }
    }

    /**
     * Cancelled, failed and revoked outcomes each clear the parked request and report a purchase
     * failure to the game.
     */
    public void notification_purchase_cancelled(NSNotification notification) {
        Log.v(TAG, "notification_purchase_cancelled called");
        this.purchaseInProgressProductId = null;
        this.purchaseInProgressActionId = BFPURCHASE_ACTION_NONE;
        onPurchaseFailed();
    }

    public void notification_purchase_failed(NSNotification notification) {
        Log.v(TAG, "notification_purchase_failed called");
        this.purchaseInProgressProductId = null;
        this.purchaseInProgressActionId = BFPURCHASE_ACTION_NONE;
        onPurchaseFailed();
    }

    public void notification_purchase_revoked(NSNotification notification) {
        Log.v(TAG, "notification_purchase_revoked called");
        this.purchaseInProgressProductId = null;
        this.purchaseInProgressActionId = BFPURCHASE_ACTION_NONE;
        // Records the configured product, so later restorePurchase calls fail early.
        if (!revokedProducts.containsKey(purchaseProductId))
            revokedProducts.put(purchaseProductId, purchaseProductId);
        onPurchaseFailed();
    }

    public void notification_purchase_succeeded(NSNotification notification) {
        String productid = (String)notification.getObject();
        Log.v(TAG, "notification_purchase_succeeded called: " + productid);
        this.purchaseInProgressProductId = null;
        this.purchaseInProgressActionId = BFPURCHASE_ACTION_NONE;
        // Success is reported only when the product matches the configured one, ignoring case
        // ("Gold" matches "gold"); any other product is reported as a failure.
        if (productid.equalsIgnoreCase(purchaseProductId)) {
            onPurchaseSucceeded();
        } else {
            onPurchaseFailed();
        }
    }

    public void notification_restore_failed(NSNotification notification) {
        Log.v(TAG, "notification_restore_failed called.");
        this.purchaseInProgressProductId = null;
        this.purchaseInProgressActionId = BFPURCHASE_ACTION_NONE;
        onRestoreFailed();
    }

    public void notification_restore_succeeded(NSNotification notification) {
        String productid = (String)notification.getObject();
        Log.v(TAG, "notification_restore_succeeded called: " + productid);
        this.purchaseInProgressProductId = null;
        this.purchaseInProgressActionId = BFPURCHASE_ACTION_NONE;
        // Same matching rule as for purchases, reported with the restore code.
        if (productid.equalsIgnoreCase(purchaseProductId)) {
            onRestoreSucceeded();
        } else {
            onRestoreFailed();
        }
    }

    /**
     * Unlike notification_application_paused, this stops the service whether or not billing
     * initialized.
     */
    public void pause() {
        Log.v(TAG, "stop called");
        bfgPurchase.sharedInstance().stopUsingService();
    }

    public void restorePurchase() {
        this.restorePurchase(purchaseProductId);
    }

    /**
     *
     * @param productid
     */
    public void restorePurchase(String productid) {
        // Checks run in this order: connection, revoked, product information, then the restore
        // call. Each early exit reports a restore failure, and a missing-information case parks
        // the request as a restore.
        Log.v(TAG, "restorePurchase: " + productid);
        if (!BfgLibWrapper.bfgManagerCheckForInternetConnection(true)) {
            Log.v(TAG, "restorePurchase no connection: " + productid);
            onRestoreFailed();
        } else if (this.isRevoked()) {
            Log.v(TAG, "Purchase was revoked previously for product: " + productid);
            onRestoreFailed();

        } else if (!this.getInfo(productid)) {
            // Product information has not been loaded yet for this productid.
            Log.v(TAG, "No product information for product: " + productid);
            this.purchaseInProgressProductId = productid;
            this.purchaseInProgressActionId = BFPURCHASE_ACTION_RESTORE;
            onRestoreFailed();
        } else {
            Log.v(TAG, "restorePurchase: call  "+productid);
            bfgPurchase.sharedInstance().restorePurchase(productid);
        }
    }

    public void resume() {
        Log.v(TAG, "resume called");
        bfgPurchase.sharedInstance().resumeUsingService();
    }

    public void start() {
        Log.v(TAG, "start called");
        // The start result is only logged; no game callback is made.
        if (!bfgPurchase.sharedInstance().startUsingService()) {
            Log.v(TAG, "startUsingService FAILED");
        } else {
            Log.v(TAG, "startUsingService OK ");
        }
    }
}
