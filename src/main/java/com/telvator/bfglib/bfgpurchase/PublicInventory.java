package com.telvator.bfglib.bfgpurchase;

import java.util.Hashtable;

/**
 * The products and purchases a store knows of, by SKU. Callers read it; the store fills it.
 */
public abstract class PublicInventory {
    Hashtable<String, SkuDetails> mSkuMap = new Hashtable<String, SkuDetails>();
    Hashtable<String, Purchase> mPurchaseMap = new Hashtable<String, Purchase>();

    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        if (purchase != null) {
            mPurchaseMap.put(purchase.getSku(), purchase);
        }
    }

    void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }
}
