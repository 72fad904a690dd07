/*
 * Simulates an in-app store for testing. Each operation checks a switch on the bfgDebugStore
 * singleton to decide whether to fail, and reports its outcome by posting an NSNotification with
 * zero delay rather than through its return value. acquireProductInformation fills the inherited
 * mProductInformation table, and canStartPurchase, completePurchase and productInformation read
 * that table, so product data must be acquired before a purchase can complete. Purchases and
 * consumptions are recorded through bfgDebugStore.do_purchase and do_consume. The overloads that
 * take no SKU fall back to mDefaultProductId.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgDebugStore;
import com.telvator.bfglib.bfgDebugStoreProductInfo;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class bfgPurchaseDebug extends bfgPurchaseInternal {

    /**
     * Returned by getAppstoreName; bfgPurchaseHealthCheck lowercases the singleton's store name
     * into its request path, so this store appears there as "debug".
     */
    public static final String debugStoreName = "Debug";

    /**
     * SKUs that completePurchase consumes straight after calling do_purchase. The set is
     * synchronized, and defineConsumableSKUs replaces the whole set rather than adding to it.
     */
    private Set<String> mConsumableSKUs = Collections.synchronizedSet(new HashSet<String>());


    /***
     * bfgPurchaseDebug.acquireProductInformation
     * @param productId - The SKU for the product
     * @return True if a product information notification was posted
     */
    @Override
    public boolean acquireProductInformation(String productId) {
        // Wraps the single SKU in a one-element list so both overloads share the same retry and
        // notification handling.
        List<String> list = new ArrayList<>();
        list.add(productId);
        return acquireProductInformation(list);
    }

    @Override
    public boolean acquireProductInformation(List<String> productIds) {
        // Returns false only when offline. When connected it returns true even for a simulated
        // failure, because true means a notification went out, and that is what makes the retry
        // handler in bfgPurchaseInternal stop.
        boolean success = false;

        if (!bfgManager.sharedInstance().checkForInternetConnection(false)) {
            // Saves this list so that notification_network_changed calls the list overload again
            // with it after the next reachability change.
            registerForProductInfoRetry(productIds);
        } else {
            // Simulated failure requested through the debug store
            if (bfgDebugStore.sharedInstance().get_acquire_product_info_fails()) {
                bfgLog.d("bfgPurchase", "acquireProductInformation failed: Simulation requested failure.");

                // The failure notification carries no object, so observers cannot tell which SKUs
                // were requested.
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);

                success = true;
            } else {
                // Only SKUs present in the returned list get an entry. Any requested SKU missing
                // from it stays absent, so canStartPurchase later rejects it, yet the success
                // notification is still posted.
                List<bfgDebugStoreProductInfo> prodInfo = bfgDebugStore.sharedInstance().get_product_information(productIds);
                for (bfgDebugStoreProductInfo info : prodInfo) {
                    // Each entry is a string-valued table keyed price, priceMicros, currency,
                    // title and description. Hashtable.put throws NullPointerException on a null
                    // value, so currency, title and description must be non-null.
                    Hashtable<String, Object> storeItem = new Hashtable<>();
                    storeItem.put("price", String.valueOf(info.get_price()));
                    storeItem.put("priceMicros", String.valueOf(info.get_price_micros()));
                    storeItem.put("currency", info.get_currency());
                    storeItem.put("title", info.get_title());
                    storeItem.put("description", info.get_description());
                    // Keyed by the SKU the store reports, replacing any earlier entry for that
                    // SKU.
                    mProductInformation.put(info.get_sku(), storeItem);
                    bfgLog.d("bfgPurchase", "bfgPurchaseDebug.acquireProductInformation found data for SKU: " + info.get_sku());
                }

                bfgLog.d("bfgPurchase", "bfgPurchaseDebug.acquireProductInformation posting NOTIFICATION_PURCHASE_PRODUCTINFORMATION");
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                success = true;
            }
        }
        return success;
    }

    /**
     * Return product information for the product ID
     * @return The product information for the product ID, or null if not exists
     */
    @Override
    public Hashtable<String, Object> productInformation(String productId) {
        // Guarded because Hashtable.get throws NullPointerException on a null key.
        if (productId == null) {
            bfgLog.d("bfgPurchase", "Warning: bfgPurchase.productInformation called with null product SKU");
            return null;
        } else {
            // destroy() in bfgPurchaseInternal sets the table to null, so this branch covers calls
            // made after teardown.
            if (mProductInformation != null) {
                // The cast holds because acquireProductInformation in this class stores only
                // Hashtable<String, Object> entries.
                Hashtable<String, Object> retObject = (Hashtable<String, Object>) mProductInformation.get(productId);
                if (retObject == null) {
                    bfgLog.d("bfgPurchase", "Warning: productInformation could not match SKU; returning null.");
                }
                return retObject;
            } else {
                bfgLog.d("bfgPurchase", "Warning: productInformation called without proper initialization of product data.");
                return null;
            }
        }
    }

    /***
     * bfgPurchaseDebug._beginPurchase
     * @param productId - The SKU for the product
     */
    @Override
    public boolean _beginPurchase(String productId) {
        // Starts nothing and always reports success.
        return true;
    }

    @Override
    public boolean beginPurchase() {
        boolean started = false;
        // Without the iap_default_product_id setting, nothing is posted and false is returned.
        if (mDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "beginPurchase() aborting: iap_default_product_id not defined in bfg_first_launch_settings.json");
        } else {
            started = beginPurchase(mDefaultProductId);
        }
        return started;
    }

    /***
     * Begins the purchase process
     * @param productId - The SKU for the product
     */
    @Override
    public boolean beginPurchase(String productId) {
        // Does not check product information. It only posts ASKUSER or FAILED with the SKU as the
        // object, and returns true either way; the purchase itself runs only in completePurchase.
        NSNotification notification;
        if (bfgDebugStore.sharedInstance().get_begin_purchase_fails()) {
            notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            bfgLog.d("bfgPurchase", "beginPurchase failed: Simulation requested failure. NOTIFICATION_PURCHASE_FAILED posted.");
        } else {
            notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productId);
            bfgLog.d("bfgPurchase", "beginPurchase succeeded: NOTIFICATION_PURCHASE_ASKUSER posted.");
        }
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        return true;
    }

    @Override
    public boolean canStartPurchase() {
        boolean canStart = false;
        // Same default-SKU fallback as beginPurchase(); a missing default yields false.
        if (mDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
        } else {
            canStart = canStartPurchase(mDefaultProductId);
        }
        return canStart;
    }

    /***
     * bfgPurchaseDebug.canStartPurchase
     * @param productId - The SKU for the product
     * @return true if product information exists and no failure is simulated, false otherwise
     */
    @Override
    public boolean canStartPurchase(String productId) {
        boolean canStart = false;
        // productId must be non-null because Hashtable.containsKey throws on null. Missing product
        // data is checked before the simulated-failure switch, so each case logs its own reason.
        if (!mProductInformation.containsKey(productId)) {
            bfgLog.d("bfgPurchase", "canStartPurchase failed: No product information for " + productId);
        } else if (bfgDebugStore.sharedInstance().get_can_start_purchase_fails()) {
            bfgLog.d("bfgPurchase", "canStartPurchase failed: Simulation requested failure.");
        } else {
            bfgLog.d("bfgPurchase", "canStartPurchase succeeded: can purchase: " + productId);
            canStart = true;
        }
        return canStart;
    }

    /**
     * Make sure calling code has ran acquireProductInformation before calling this.
     *
     * Simulates the purchase through the debug store.
     *
     * @param productId Id of product to purchase
     */
    @Override
    public void completePurchase(String productId) {
        // The checks run in order: missing product info, then canStartPurchase (which can fail
        // here only through its simulated switch), then the completion switch. Each failure posts
        // FAILED without a preceding STARTED.
        if (!mProductInformation.containsKey(productId)) {
            bfgLog.e("bfgPurchase", "Could not find product info. Purchase event for " + productId + " failed.");
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        } else if (!canStartPurchase(productId)) {
            bfgLog.e("bfgPurchase", "canStartPurchase failed in completePurchase.  Purchase event for " + productId + " failed.");
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        } else if (bfgDebugStore.sharedInstance().get_complete_purchase_fails()) {
            bfgLog.d("bfgPurchase", "completePurchase failed: Simulation requested failure.");
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        } else {
            bfgLog.d("bfgPurchase", "Purchasing " + productId);
            // STARTED goes out before the store call, so observers see STARTED ahead of SUCCEEDED
            // or FAILED for the same SKU.
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);

            NSNotification resultNotification;
            // do_purchase's result selects the notification, but it is posted only after any
            // automatic consumption. Consumption runs whatever that result was and posts no
            // consumption notification, unlike consumePurchase.
            if (bfgDebugStore.sharedInstance().do_purchase(productId)) {
                resultNotification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productId);
            } else {
                resultNotification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            }
            if (mConsumableSKUs.contains(productId)) {
                bfgDebugStore.sharedInstance().do_consume(productId);
            }

            bfgLog.d("bfgPurchase", "bfgPurchaseDebug.completePurchase posting " + resultNotification.getName());
            NSNotificationCenter.defaultCenter().postNotification(resultNotification, 0);
        }
    }

    @Override
    public void consumePurchase(String productId) {
        NSNotification notification;
        // The simulated-failure switch is tested first, so on a simulated failure do_consume is
        // never called.
        if (bfgDebugStore.sharedInstance().get_consume_purchase_fails()) {
            bfgLog.d("bfgPurchase", "consumePurchase failed: Simulation requested failure.");
            notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);
        } else {
            // do_consume's boolean selects SUCCEEDED or FAILED; both carry the SKU as the object.
            if (bfgDebugStore.sharedInstance().do_consume(productId)) {
                notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", productId);
            } else {
                notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);
            }
        }

        bfgLog.d("bfgPurchase", "bfgPurchaseDebug.consumePurchase posting " + notification.getName());
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    @Override
    public void defineConsumableSKUs(Set<String> consumableSKUs) {
        // Copies the caller's elements into a fresh set, so later changes to the caller's set have
        // no effect. A null argument leaves an empty set, which turns automatic consumption off
        // for all SKUs.
        mConsumableSKUs = Collections.synchronizedSet(new HashSet<String>());
        if (consumableSKUs != null) {
            for (String currSKU : consumableSKUs) {
                mConsumableSKUs.add(currSKU);
            }
        }
    }

    @Override
    public void finishPurchase(String productId) {}

    @Override
    public String getAppstoreName() {
        return debugStoreName;
    }

    @Override
    public String getCurrentUser() {
        // Returns an empty string, not the inherited mCurrentUserId, and setCurrentUser below
        // stores nothing.
        return "";
    }

    @Override
    public String getSupportURL() {
        return "";
    }

    @Override
    public PublicInventory getVolatileInventory() {
        // Always null, so callers must handle a missing inventory.
        return null;
    }

    @Override
    public boolean postCurrentInventory() {
        // Reports success without posting any notification.
        return true;
    }

    /**
     * Return Product Information for the default product ID.
     *
     * @return Product Information for the default product ID, or null if unavailable
     */
    @Override
    public Hashtable<String, Object> productInformation() {
        // Delegates to the SKU overload, which also logs and returns null when the default has no
        // entry.
        if (mDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "Warning: productInformation called with no argument, but iap_default_product_id not defined in bfg_first_launch_settings.json");
            return null;
        } else {
            return productInformation(mDefaultProductId);
        }
    }

    @Override
    public void restorePurchase() {
        if (mDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "restorePurchase() aborting: iap_default_product_id not defined in bfg_first_launch_settings.json");
        } else {
            restorePurchase(mDefaultProductId);
        }

    }

    @Override
    public void restorePurchase(String productIdToRestore) {
        List<String> productList;

        // A null SKU is only logged; otherwise it is wrapped in a one-element list for the list
        // overload.
        if (productIdToRestore == null) {
            bfgLog.d("bfgPurchase", "restorePurchase aborting: null productid argument");
        } else {
            productList = new ArrayList<>();
            productList.add(productIdToRestore);
            restorePurchase(productList);
        }
    }

    @Override
    public void restorePurchase(List<String> dirtyUpgrades) {
        // A simulated failure posts only RESTORE_FAILED. Otherwise one RESTORE_SUCCEEDED is posted
        // per SKU the store returns, then exactly one RESTORE_COMPLETED, even for an empty result.
        // For example, restoring [a, b] when the store returns only a gives SUCCEEDED(a) followed
        // by COMPLETED.
        if (bfgDebugStore.sharedInstance().get_restore_purchase_fails()) {
            bfgLog.d("bfgPurchase", "restorePurchase failed: Simulation requested failure.");
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        } else {
            List<String> purchasedSKUs = bfgDebugStore.sharedInstance().get_purchased_product_skus(dirtyUpgrades);
            for (String sku : purchasedSKUs) {
                bfgLog.d("bfgPurchase", "bfgPurchaseDebug posting NOTIFICATION_RESTORE_SUCCEEDED for product SKU: " + sku);
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", sku);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            }
            bfgLog.d("bfgPurchase", "bfgPurchaseDebug posting NOTIFICATION_RESTORE_COMPLETED");
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        }
    }

    @Override
    public void cleanupService() {
        // Logging only; this class holds no connection to release.
        bfgLog.d("bfgPurchase", "bfgPurchaseDebug.cleanupService called.");
    }

    @Override
    public void resumeUsingService() {
        bfgLog.d("bfgPurchase", "resumeUsingService called");
    }

    @Override
    public void setCurrentUser(String userId) {}

    @Override
    public void setCurrentUserMarketplace(String marketplaceID) {}

    @Override
    public void setupService(Activity activity) {
        bfgLog.d("bfgPurchase", "setupService called");
    }

    @Override
    public boolean startUsingService() {
        bfgLog.d("bfgPurchase", "startUsingService called");
        // Always returns true; the simulated outcome is reported only through the notification
        // posted below.
        boolean billingInitFails = bfgDebugStore.sharedInstance().get_billing_init_fails();
        if (billingInitFails) {
            bfgLog.d("bfgPurchase", "startUsingService posting NOTIFICATION_BILLING_INITIALIZE_FAILED: Simulation requested failure.");
        } else {
            bfgLog.d("bfgPurchase", "startUsingService posting NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED.");
        }
        NSNotification notification = NSNotification.notificationWithName(billingInitFails
                ? "NOTIFICATION_BILLING_INITIALIZE_FAILED" : "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        return true;
    }

    @Override
    public void stopUsingService() {
        bfgLog.d("bfgPurchase", "bfgPurchaseDebug.stopUsingService called.");
    }

}
