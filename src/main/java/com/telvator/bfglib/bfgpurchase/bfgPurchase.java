/*
 * Declares the store-neutral purchase API as one abstract method per request: fetching product
 * info, checking and starting purchases, consuming, restoring, user and marketplace details, and
 * the service lifecycle. Each concrete store maps these requests onto its billing service;
 * bfgPurchaseGoogle reports outcomes as notifications. The single store object lives in sInstance,
 * and callers reach it through sharedInstance.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The in-app purchase service the game and the SDK modules call. bfgPurchaseInternal.initialize
 * creates the one store instance (Google, Amazon or the debug store).
 */
public abstract class bfgPurchase {

    /**
     * The three store kinds the initializer can choose from.
     */
    public enum bfgStoreType { google, amazon, debug }

    /**
     * Stays null until a store is created, so sharedInstance returns null before then.
     */
    static bfgPurchase sInstance;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    bfgPurchase() {
    }

    public static bfgPurchase sharedInstance() {
        return sInstance;
    }

    public abstract boolean acquireProductInformation();
    public abstract boolean acquireProductInformation(String productId);
    public abstract boolean acquireProductInformation(List<String> productIds);
    public abstract boolean beginPurchase();
    public abstract boolean beginPurchase(String productId);
    public abstract boolean canStartPurchase();
    public abstract boolean canStartPurchase(String productId);
    public abstract void cleanupService();
    public abstract void completePurchase(String productId);
    public abstract void consumePurchase(String productId);
    public abstract void defineConsumableSKUs(Set<String> consumables);
    public abstract void finishPurchase(String productId);
    public abstract String getAppstoreName();
    public abstract String getCurrentUser();
    public abstract PublicInventory getVolatileInventory();
    public abstract boolean postCurrentInventory();
    public abstract Hashtable<String, Object> productInformation();
    public abstract Hashtable<String, Object> productInformation(String productId);
    public abstract void restorePurchase();
    public abstract void restorePurchase(String productId);
    public abstract void restorePurchase(List<String> productIds);
    public abstract void resumeUsingService();
    public abstract void setCurrentUser(String currentUser);
    public abstract void setCurrentUserMarketplace(String marketplace);
    public abstract void setupService(Activity activity);
    public abstract boolean startUsingService();
    public abstract void stopUsingService();

    /**
     * Passes an activity result to the store; true when the store handled it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the default for stores with no activity flow of their own; bfgPurchaseGoogle
        // overrides it to forward the result to its billing helper.
        return false;
    }
}
