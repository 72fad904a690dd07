/*
 * Reads the inherited purchase map back as GooglePurchase objects.
 */
package com.telvator.bfglib.bfgpurchase;

import java.util.ArrayList;
import java.util.List;

/**
 * The Google Play store's inventory, as IabHelper.queryInventory reads it.
 */
public class GoogleInventory extends PublicInventory {

    /**
     * Each entry is expected to be a GooglePurchase; any other Purchase type makes the cast throw
     * ClassCastException.
     */
    public GooglePurchase getPurchase(String sku) {
        return (GooglePurchase) mPurchaseMap.get(sku);
    }

    public List<GooglePurchase> getAllPurchases() {
        // A new list is built on each call, so changing it does not change the inventory.
        List<GooglePurchase> purchases = new ArrayList<GooglePurchase>();
        for (Purchase purchase : mPurchaseMap.values()) {
            purchases.add((GooglePurchase) purchase);
        }
        return purchases;
    }
}
