package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * <p>bfgDebugStore provides simulated In-App billing functionality for testing.</p>
 * 
 * <p>Its products and failure settings are read from the raw resource file bfg_debugstore_settings.json.</p>
 */
public class bfgDebugStore {
    /** Log tag */
    private static final String TAG = "bfgDebugStore";

    /** Our singleton */
    protected static volatile bfgDebugStore sInstance = null;

    /** Our store table. */
    protected Hashtable<String, Object> mStoreState = null;

    /** List of SKUs that may be consumed. */
    protected Set<String> mConsumableSKUs;

    /** List of Product Information records. */
    private Vector<Object> mProduct_info_vector = null;

    /** Index of Product Information Hashtables, by SKU. */
    Hashtable<String, Hashtable<String, Object>> mProduct_info_index =
        new Hashtable<String, Hashtable<String, Object>>();

    /**
     * Instantiates an empty bfgDebugStore.
     */
    protected bfgDebugStore() {
    }

    /**
     * Initializes the debug store singleton from its raw resource settings file.
     *
     * @return boolean which is <code>true</code> if the debug store was initialized properly, 
     * and <code>false</code> otherwise.
     * @see #sharedInstance
     */
    public static boolean initialize() {
        // Each call re-reads the settings file into the same singleton. A record in the new file
        // replaces any earlier record with the same SKU, which also resets its purchase state.
        // Index entries for SKUs that are no longer in the file are kept.
        boolean rval = false;

        if (sharedInstance().initializeFromRawResource()) {
            bfgLog.debug(TAG, "The bfgDebugStore singleton was initialized successfully.");
            rval = true;
        } else {
            bfgLog.debug(TAG, "Failed to initialize bfgDebugStore singleton from raw resource file.");
        }

        return rval;
    }

    /**
     * Gets a shared <code>bfgDebugStore</code> instance. If one does not exist yet, it is instantiated.
     *
     * @return bfgDebugStore instance.
     */
    public static synchronized bfgDebugStore sharedInstance() { 
        // The instance is created under the class lock, so concurrent first callers share one
        // instance. The volatile field makes that instance visible to other threads.
        if (null == sInstance) { 
            sInstance = new bfgDebugStore();
        }
        return sInstance; 
    } 

    /**
     * <P>Consumes a previously-purchased SKU and returns the result of the operation.</P>
     * <P>Additionally, the debug store will record the SKU as having been "NOT purchased" when this operation 
     * completes.</P>
     *
     * @param sku String for product id.
     *
     * @return boolean which will be <code>true</code> if the consume operation was successful,
     * and <code>false</code> if it failed.
     */
    public boolean do_consume(String sku) { 
        // Purchase state exists only in the in-memory records parsed from the settings file, so it
        // resets when those records are reloaded. Consuming needs a record that is both purchased
        // and consumable. A non-consumable product therefore stays purchased until the records are
        // reloaded.
        boolean rval;

        /* Log it */
        bfgLog.d(TAG, "Debug store attempting consume for SKU: " + ((null == sku)?"(null)":sku));

        /* Validate the request */
        Hashtable<String, Object> info = null;
        if(null != mProduct_info_index) {
            // An SKU that the settings never defined finds no record, and the consume fails.
            info = mProduct_info_index.get(sku);
        }
        if (null == info) {
            bfgLog.d(TAG, "Consume operation failed: Unable to match SKU to product or purchase information.");
            rval = false;
        } else {
            // Every indexed record must hold Boolean 'purchased' and 'consumable' entries, because
            // these casts assume both are present.
            if (false == ((Boolean)info.get("purchased")).booleanValue()) {
                bfgLog.d(TAG, 
                       "Consume operation failed: The product identified by the SKU has not been purchased.");
                rval = false;
            } else if (false == ((Boolean)info.get("consumable")).booleanValue()) {
                bfgLog.d(TAG, 
                    "Consume operation failed: The purchase identified by the SKU is not a consumable purchase.");
                rval = false;
            } else {
                /* Remember that we consumed it */ 
                info.put("purchased", false);
                bfgLog.d(TAG, "Consume operation succeeded: The debug store has recorded the product as not purchased.");
                rval = true;
            }
        }

        /* Return the result */
        return rval;
    }

    /**
     * Performs the purchase operation for the product identified by sku, and returns the result.
     * <P>A successful purchase is recorded, so that it is reported by 
     * <code>get_purchased_product_skus()</code>.</P>
     *
     * @param sku String for product id.
     *
     * @return boolean which is <code>true</code> if the purchase operation was successful,
     * and <code>false</code> if it failed.
     */
    public boolean do_purchase(String sku) {
        // Purchasing ignores 'consumable', so any defined SKU can be bought once. A second
        // purchase is possible only after a successful consume, which needs a consumable product.
        boolean rval;

        /* Log it */
        bfgLog.d(TAG, "Debug store attempting purchase for SKU: " + ((null == sku)?"(null)":sku));

        /* Validate the request */
        Hashtable<String, Object> info = null; 
        if(null != mProduct_info_index) {
            info = mProduct_info_index.get(sku);
        }
        if (null == info) {
            bfgLog.d(TAG, "Purchase operation failed: Unable to match SKU to product or purchase information.");
            rval = false;
        } else {
            // A record marked purchased in the settings file starts out owned, so purchasing it
            // fails until it is consumed.
            if(((Boolean)info.get("purchased")).booleanValue()) {
                bfgLog.d(TAG, 
                      "Purchase operation failed: The product identified by the SKU has been purchased already.");
                rval = false;
            } else {
                /* Remember that we purchased it */ 
                info.put("purchased", true);
                bfgLog.d(TAG, "Purchase operation succeeded: The debug store has recorded the product as purchased.");
                rval = true;
            }
        }

        /* Return the result */
        return rval;
    }

    /**
     * Obtains the 'acquire_product_info_fails" setting from the debug store.
     *
     * @return boolean which is <code>true</code> if the debugStore is configured to fail on the 
     * <code>bfgStore.acquireProductInfo</code> call and <code>false</code> if it is not.
     */
    public boolean get_acquire_product_info_fails() {
        // This reads false when the store was never initialized or the key is absent. A present
        // value must be a Boolean, or the cast throws. The other *_fails getters follow the same
        // rule for their own keys.
        boolean rval = false;

        if (null != mStoreState) {
            Object value = mStoreState.get("acquire_product_info_fails");
            if (null != value) {
                rval = ((Boolean)value).booleanValue();
            }
        }

        return rval;
    }

    /**
     * Obtains the 'begin_purchase_fails" setting from the debug store.
     *
     * @return boolean which is <code>true</code> if the debugStore is configured to fail on the 
     * <code>bfgStore.beginPurchase</code> call and <code>false</code> if it is not.
     */
    public boolean get_begin_purchase_fails() {
        boolean rval = false;

        if (null != mStoreState) {
            Object value = mStoreState.get("begin_purchase_fails");
            if (null != value) {
                rval = ((Boolean)value).booleanValue();
            }
        }

        return rval;
    }

    /**
     * Obtains the 'billing_init_fails" setting from the debug store.
     *
     * @return boolean which is <code>true</code> if the debugStore is configured to fail on the 
     * <code>bfgStore billing objects initialized</code> and <code>false</code> if it is not.
     */
    public boolean get_billing_init_fails() {
        boolean rval = false;

        if (null != mStoreState) {
            Object value = mStoreState.get("billing_init_fails");
            if (null != value) {
                rval = ((Boolean)value).booleanValue();
            }
        }

        return rval;
    }

    /**
     * Obtains the 'can_start_purchase_fails" setting from the debug store.
     *
     * @return boolean which is <code>true</code> if the debugStore is configured to fail on the 
     * <code>bfgStore.canStartPurchase</code> call and <code>false</code> if it is not.
     */
    public boolean get_can_start_purchase_fails() {
        boolean rval = false;

        if (null != mStoreState) {
            Object value = mStoreState.get("can_start_purchase_fails");
            if (null != value) {
                rval = ((Boolean)value).booleanValue();
            }
        }

        return rval;
    }

    /**
     * Obtains the 'complete_purchase_fails" setting from the debug store.
     *
     * @return boolean which is <code>true</code> if the debugStore is configured to fail on the 
     * <code>bfgStore.completePurchase</code> call and <code>false</code> if it is not.
     */
    public boolean get_complete_purchase_fails() {
        boolean rval = false;

        if (null != mStoreState) {
            Object value = mStoreState.get("complete_purchase_fails");
            if (null != value) {
                rval = ((Boolean)value).booleanValue();
            }
        }

        return rval;
    }

    /**
     * Obtains the 'consume_purchase_fails" setting from the debug store.
     *
     * @return boolean which is <code>true</code> if the debugStore is configured to fail on 
     * consuming a purchase and <code>false</code> if it is not.
     */
    public boolean get_consume_purchase_fails() {
        boolean rval = false;

        if (null != mStoreState) {
            Object value = mStoreState.get("consume_purchase_fails");
            if (null != value) {
                rval = ((Boolean)value).booleanValue();
            }
        }

        return rval;
    }

    /**
     * Obtains product information for the SKUs provided in the 'skuList' argument. 
     *
     * @return List of product information objects that match the IDs provided in 'skuList'.
     * If the store has no information about any of the SKUs in 'skuList', the (non-null) list 
     * will be empty.
     */
    public List<bfgDebugStoreProductInfo> get_product_information(List<String> skuList) { 
        // The result is always a new list, never null. Its order and duplicates follow skuList,
        // and SKUs without a record are skipped.
        List<bfgDebugStoreProductInfo> rval = new ArrayList<bfgDebugStoreProductInfo>();

        if ((null != skuList) && (!skuList.isEmpty()) && (null != mProduct_info_index) &&
            (!mProduct_info_index.isEmpty())) {
            for (String sku : skuList) {
                Hashtable<String, Object> info = mProduct_info_index.get(sku);
                if (null != info) {
                    // Each record must hold 'price' and 'price_micros' as Double, 'currency',
                    // 'title' and 'description' as String, and 'consumable' as Boolean. A missing
                    // price or consumable entry throws here instead of skipping the product.
                    rval.add(new bfgDebugStoreProductInfo(sku, 
                                                       ((Double)info.get("price")).doubleValue(), 
                                                       ((Double)info.get("price_micros")).doubleValue(), 
                                                       (String)info.get("currency"), 
                                                       (String)info.get("title"), 
                                                       (String)info.get("description"), 
                                                       ((Boolean)info.get("consumable")).booleanValue()));
                }
            }
        }

        return rval;
    }

    /**
     * Obtains a list of SKUs that have been purchased, and have not been consumed. 
     *
     * @return List of SKU strings representing purchased products that have not been 
     * consumed and is empty if there are no such products.
     */
    public List<String> get_purchased_product_skus(List<String> skuList) { 
        // Only SKUs named in skuList can be reported, so a purchased product that is not in the
        // list is left out. An SKU listed twice is reported twice.
        List<String> rval = new ArrayList<String>();

        if (null == skuList) {
            bfgLog.d(TAG, "Warning: Debug store attempting to match purchased products against a null SKU list");
        } else if (skuList.isEmpty()) {
            bfgLog.d(TAG, "Warning: Debug store attempting to match purchased products against an empty SKU list");
        } else if (null == mProduct_info_index) {
            bfgLog.d(TAG, "Warning: Debug store seeking purchased products, but no product information is available.");
        } else if (mProduct_info_index.isEmpty()) {
            bfgLog.d(TAG, "Warning: Debug store seeking purchased products, but internal product information table is empty.");
        } else {
            for (String sku : skuList) {
                Hashtable<String, Object> info = mProduct_info_index.get(sku);
                if (null == info) {
                    bfgLog.d(TAG, "Debug store found no information for product SKU: " + sku);
                } else {
                    if (((Boolean)info.get("purchased")).booleanValue()) {
                        bfgLog.d(TAG, "Debug store found purchased product: " + sku);
                        rval.add(sku);
                    } else {
                        bfgLog.d(TAG, "Debug store found not-purchased product: " + sku);
                    }
                }
            }
        }

        return rval;
    }

    /** 
     * Obtains the 'restore_purchase_fails" setting from the debug store.
     *
     * @return boolean which is <code>true</code> if the debugStore is configured to fail on the 
     * <code>bfgStore.restorePurchase</code> call and <code>false</code> if it is not.
     */
    public boolean get_restore_purchase_fails() {
        boolean rval = false;

        if (null != mStoreState) {
            Object value = mStoreState.get("restore_purchase_fails");
            if (null != value) {
                rval = ((Boolean)value).booleanValue();
            }
        }

        return rval;
    }

    /**
     * Initializes the debug store from a raw resource file. 
     * <P>Product records with a valid SKU are indexed by that SKU.</P>
     *
     * @return A 'boolean' which is 'true' if the raw resource file was parsed and installed successfully and 
     *  'false' if it was not.
     */
    protected synchronized boolean initializeFromRawResource() {
        // A true result means only that the file parsed. If no product record was indexed, this
        // still returns true.
        boolean rval = false;

        // The previous settings table is replaced whether or not parsing succeeds. A failed parse
        // leaves mStoreState null, so every *_fails getter then reads false, while the product
        // index from an earlier call is kept.
        mStoreState = bfgUtils.getJSONObjectFromRes("bfg_debugstore_settings");
        if (null == mStoreState) {
            bfgLog.d(TAG, "Debug store initialization failed to parse bfg_debugstore_settings.json." +
                          "  Verify that this file is valid and present in res/raw.");
        } else {
            rval = true;

            // product_info must parse to a Vector whose non-null elements are Hashtables, as the
            // casts below assume.
            mProduct_info_vector = (Vector<Object>)mStoreState.get("product_info");
            if (null == mProduct_info_vector) {
                bfgLog.d(TAG, "Warning: Debug store initialization did not find any valid product information records.");
            } else {
                for (Object obj : mProduct_info_vector) { 
                    if (null == obj) { 
                        bfgLog.d(TAG, "Warning: Debug store initialization found a NULL product record.");
                    } else {
                        Hashtable<String, Object> info = (Hashtable<String, Object>)obj;  
                        String sku = (String)info.get("sku");
                        if (null == sku) { 
                            bfgLog.d(TAG, "Warning: Debug store initialization found a product record with no valid SKU definition.");
                        } else if (sku.equals("")) {
                            bfgLog.d(TAG, "Warning: Debug store initialization found a product record with an empty SKU definition");
                        } else {
                            bfgLog.d(TAG, "Debug store initialization found a product definition with SKU: " + sku);
                            // A later record with the same SKU replaces an earlier one. The
                            // indexed table is the parsed record object itself, so purchase and
                            // consume write their state straight into it.
                            mProduct_info_index.put(sku, info);
                        }
                    }
                }
            }
        } 

        return rval;
    }
}
