/*
 * Base class for the store-specific purchase classes. Its constructor sets up the product and
 * genkey caches and reads the default SKU from the iap_default_product_id setting. The static
 * initialize chooses which subclass becomes bfgPurchase.sInstance from a store-type string. It
 * also runs the offline retry: registerForProductInfoRetry saves a SKU list and subscribes the
 * singleton to reachability changes, and notification_network_changed re-requests until an acquire
 * call returns true. destroy empties the caches and clears the singleton.
 */
package com.telvator.bfglib.bfgpurchase;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgDebugStore;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;
import java.util.List;

public abstract class bfgPurchaseInternal extends bfgPurchase {
    protected String mCurrentUserId;
    protected String mCurrentUserMarketplace;
    /**
     * Maps each SKU to its product-information table. Subclasses fill and read it, and only
     * destroy sets it to null.
     */
    protected Hashtable<String, Object> mProductInformation;
    /**
     * Static, so only one pending retry list exists; each registration replaces the previous one.
     */
    private static List<String> mRetryProductIds;
    protected String mDefaultProductId;
    protected Hashtable<String, Object> mGenkeyCache;

    bfgPurchaseInternal() {
        mProductInformation = new Hashtable<>();
        mGenkeyCache = new Hashtable<>();
        // Null when the setting is absent, which every default-SKU overload must check.
        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
    }

    //============================================================================================
    // Instance initializer
    //============================================================================================
    public synchronized static void initialize(String storeType) {
        // The name is lowercased, so "Debug" and "debug" select the same constant. An unknown name
        // throws IllegalArgumentException and a null one NullPointerException, both before any
        // instance is checked.
        bfgPurchase.bfgStoreType curStoreType = bfgPurchase.bfgStoreType.valueOf(storeType.toLowerCase());

        // A second call creates nothing and only logs. A name that reaches the default branch
        // leaves sInstance null.
        if (sInstance == null) {
            synchronized (bfgPurchase.class) {
                if (sInstance == null) {
                    switch(curStoreType) {
                        case google: sInstance = new bfgPurchaseGoogle(); break;
                        case amazon: sInstance = new bfgPurchaseAmazon(); break;
                        // The debug store is initialized before bfgPurchaseDebug is built, because
                        // that class reads its switches.
                        case debug: bfgDebugStore.initialize(); sInstance = new bfgPurchaseDebug(); break;
                        default: break;
                    }
                    bfgLog.debug("bfgPurchase", "* * * * * * * * * * * * * * * * *");
                } else {
                    bfgLog.wtf("bfgPurchase", "bfgPurchase already initialized!");
                    bfgLog.debug("bfgPurchase",
                            "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\n" +
                                    "bfgPurchase was initialized elsewhere.");
                }
            }
        } else {
            bfgLog.wtf("bfgPurchase", "bfgPurchase already initialized!");
            bfgLog.debug("bfgPurchase",
                    "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\n" +
                            "bfgPurchase was initialized elsewhere.");
        }
    }

    /***
     * bfgPurchaseInternal.acquireProductInformation
     * This can be called once notification_network_changed is received with connectivity
     * @param productId - The SKU for the product
     */
    @Override
    public abstract boolean acquireProductInformation(String productId);
    @Override
    public abstract boolean acquireProductInformation(List<String> productIds);

    @Override
    public boolean acquireProductInformation() {
        // Unlike the other default-SKU overloads, this one logs but still passes the null default
        // on to the subclass.
        if (mDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }

        return acquireProductInformation(mDefaultProductId);
    }


    /***
     * bfgPurchaseInternal._beginPurchase
     * @param productId - The SKU for the product
     */
    public abstract boolean _beginPurchase(String productId);


    @Override
    public String getCurrentUser() {
        return mCurrentUserId;
    }

    public abstract String getSupportURL();

    //============================================================================================
    // Listeners
    //============================================================================================
    // Registers for reachability changes so product information can be requested again
    public static void registerForProductInfoRetry(List<String> productsList) {
        mRetryProductIds = productsList;
        // The observer is registered by method name, so notification_network_changed must keep
        // that exact name and its single NSNotification parameter.
        NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
    }

    public void notification_network_changed(NSNotification notification) {
        // A false result keeps the list and the subscription for the next change. True clears
        // both, so later reachability changes do nothing.
        if (mRetryProductIds != null && !mRetryProductIds.isEmpty()) {
            if (sInstance.acquireProductInformation(mRetryProductIds)) {
                // Stop retrying once product information has been acquired
                mRetryProductIds = null;
                NSNotificationCenter.defaultCenter().removeObserver(this);
            }
        }
    }

    /**
     * Empty default for the callbacks that use the Amazon IAP model types.
     */
    public void onPurchaseTaskComplete(PurchaseResponse response) {

    }

    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response) {

    }

    public void onProductInfoRetrieved(Product product) {

    }

    @Override
    public abstract void setCurrentUser(String currentUser);

    /**
     * cleanupService runs first, while the caches still exist. Clearing sInstance last lets
     * initialize build a new instance. Afterwards, any method that uses mProductInformation
     * without a null check throws NullPointerException.
     */
    public void destroy() {
        cleanupService();
        mProductInformation.clear();
        mProductInformation = null;
        mDefaultProductId = null;
        mGenkeyCache.clear();
        mGenkeyCache = null;
        sInstance = null;
    }
}
