/*
 * Purchases are removed from the inherited purchase map, which the inventory consults.
 */
package com.telvator.bfglib.bfgpurchase;

/**
 * The Amazon store's inventory: consumables are consumed here, locally.
 */
public class AmazonInventory extends PublicInventory {

    /**
     * Only purchases recorded with item type "CONSUMABLE" are removed; an unknown sku or another
     * type returns false and leaves the map as it was.
     */
    boolean eraseConsumablePurchase(String sku) {
        Purchase purchase = mPurchaseMap.get(sku);
        if (purchase == null || !"CONSUMABLE".equals(purchase.mItemType)) {
            return false;
        }
        mPurchaseMap.remove(sku);
        return true;
    }

    void eraseAllPurchases() {
        mPurchaseMap.clear();
    }
}
