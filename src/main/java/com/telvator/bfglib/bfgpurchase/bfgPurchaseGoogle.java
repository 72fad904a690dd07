/*
 * Drives Google Play billing through a bfgIabHelper and reports each outcome as an NSNotification.
 * Setup is two calls in order: setupService stores the activity, then startUsingService creates
 * the helper and starts its setup. The store key arrives separately, through the key-decrypt
 * notification. beginPurchase hands the SKU to the verifier, and completePurchase launches the
 * store flow, whose result goes back to the verifier. Auto-consumable SKUs wait in mJailedSKUs
 * until consumePurchase reports. acquireProductInformation fills mProductInformation, which gates
 * purchases, and mInventory, which consumption reads.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * Manages IAP requests through the Google Play store (in-app billing API 3). Purchases are only
 * started once the store's public key ("android_store_key") is known, so that their signatures
 * can be verified.
 */
public class bfgPurchaseGoogle extends bfgPurchaseInternal {

    public static final String appstoreName = "Google";

    private static final String TAG = "bfgPurchase";
    /**
     * Passed to launchPurchaseFlow as the request code of the store activity.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    private Activity mActivity;
    private bfgIabHelper mHelper;
    /**
     * Kept across queries: acquireProductInformation, the purchase listener and restorePurchase
     * fill it, and a successful consume removes entries.
     */
    private GoogleInventory mInventory = new GoogleInventory();

    /** The SKU of the purchase in flight, and the developer payload sent with it. */
    private String mPurchaseSku;
    /**
     * completePurchase writes both and the purchase listener reads them, so they always describe
     * the most recently launched purchase. The payload is a small JSON object with a fresh random
     * UUID under the key "bfg".
     */
    private String mPayload;

    /** SKUs consumed right after their purchase; their purchase result is posted on consumption. */
    Set<String> mAutoConsumableSkus = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Auto-consumable SKUs bought and awaiting consumption. The verifier takes out the ones it
     * could not verify, so their consumption reports a failed purchase.
     */
    Vector<String> mJailedSKUs = new Vector<String>();

    bfgPurchaseGoogle() {
        // Registered for the life of the object; the handler puts the decrypted store key on the
        // helper.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt_succeeded", "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED", null);
    }

    /**
     * Shared wrapper for every notification this store posts; the object is the SKU or null.
     */
    private static void post(String name, Object object) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0L);
    }

    private boolean billingReady() {
        // Billing counts as ready only after startUsingService has built the helper and its setup
        // has finished; cleanupService makes this false again.
        return (mHelper != null) && mHelper.mSetupDone;
    }

    public void notification_iab_key_decrypt_succeeded(NSNotification notification) {
        // The key is dropped if no helper exists yet, for example before startUsingService; until
        // a key is set, canStartPurchase refuses every purchase.
        if (mHelper != null) {
            mHelper.mSignatureBase64 = (String) notification.getObject();
        }
    }

    @Override
    public boolean _beginPurchase(String productId) {
        // Asks the listener to confirm; it answers with completePurchase.
        post("NOTIFICATION_PURCHASE_ASKUSER", productId);
        // Always returns true; accepting or declining is left to the listener.
        return true;
    }

    @Override
    public boolean acquireProductInformation(String productId) {
        // Wraps the single id in a one-element list, so both overloads share the same async query.
        List<String> idList = new ArrayList<String>();
        idList.add(productId);
        return acquireProductInformation(idList);
    }

    @Override
    public boolean acquireProductInformation(final List<String> productIds) {
        // When the device is offline, the ids go to registerForProductInfoRetry and false is
        // returned without touching billing.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            registerForProductInfoRetry(productIds);
            return false;
        }
        if (!billingReady()) {
            bfgLog.d(TAG, "acquireProductInformation: billing is not set up.");
            return false;
        }

        // Returning true only means the query started; results arrive later as PRODUCTINFORMATION
        // or PRODUCTINFORMATION_FAILED.
        mHelper.queryInventoryAsync(true, productIds, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, GoogleInventory inv) {
                if (result.isFailure()) {
                    bfgLog.d(TAG, "acquireProductInformation failed: " + result);
                    post("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
                    return;
                }
                for (SkuDetails details : inv.mSkuMap.values()) {
                    // Each product becomes a table keyed price, priceMicros, currency, title and
                    // description, stored under its SKU. canStartPurchase and the purchase
                    // listener both read these entries.
                    Hashtable<String, Object> productInfo = new Hashtable<String, Object>();
                    productInfo.put("price", details.getPrice());
                    productInfo.put("priceMicros", details.getPriceMicros());
                    productInfo.put("currency", details.getCurrencyCode());
                    productInfo.put("title", details.getTitle());
                    productInfo.put("description", details.getDescription());
                    mProductInformation.put(details.getSku(), productInfo);
                    mInventory.addSkuDetails(details);
                }
                // Owned purchases from the same query also go into mInventory, so consumePurchase
                // can find them.
                for (GooglePurchase purchase : inv.getAllPurchases()) {
                    mInventory.addPurchase(purchase);
                }
                post("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
            }
        });
        return true;
    }

    @Override
    public boolean beginPurchase() {
        // With no default product id the call stops here instead of passing null on.
        if (mDefaultProductId == null) {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
            return false;
        }
        return beginPurchase(mDefaultProductId);
    }

    @Override
    public boolean beginPurchase(String productId) {
        // This only starts verification; the store purchase is made later from completePurchase.
        if (!canStartPurchase(productId)) {
            bfgLog.d(TAG, "beginPurchase aborted: canStartPurchase returned false.");
            return false;
        }
        // Returns true once verification has started; the outcome comes later as notifications.
        bfgVerificationGoogle.sharedInstance().start(productId);
        return true;
    }

    @Override
    public boolean canStartPurchase() {
        if (mDefaultProductId == null) {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
            return false;
        }
        return canStartPurchase(mDefaultProductId);
    }

    @Override
    public boolean canStartPurchase(String productId) {
        // The checks run in order and stop at the first failure: internet, billing setup, store
        // key, then cached product info. Only the last case sends a purchase error report. For
        // example, an offline device asking for an unknown SKU logs only the offline message.
        boolean result = false;
        if (bfgReachability.reachabilityForInternetConnection() == 0) {
            bfgLog.d(TAG, "The device is not connected to the internet.");
        } else if (!billingReady()) {
            bfgLog.d(TAG, "Google Play billing is not set up.");
        } else if (TextUtils.isEmpty(mHelper.mSignatureBase64)) {
            bfgLog.d(TAG, "No store key: purchases could not be verified.");
        } else if (!mProductInformation.containsKey(productId)) {
            bfgLog.d(TAG, "No product information for " + productId);
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productId);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void cleanupService() {
        if (mHelper != null) {
            // Disposing and clearing the helper lets a later startUsingService build a fresh one;
            // until then billingReady is false.
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    public void completePurchase(String productId) {
        // A null id falls back to the default product. If that is null too, the else branch
        // reports an error and posts FAILED with a null SKU.
        if (productId == null) {
            productId = mDefaultProductId;
        }

        // canStartPurchase is checked again here because state can change between beginPurchase
        // and this call, such as the connection dropping while the user was asked.
        if (productId != null && canStartPurchase(productId)) {
            mPurchaseSku = productId;
            mPayload = "{\"bfg\":\"" + UUID.randomUUID().toString() + "\"}";
            post("NOTIFICATION_PURCHASE_STARTED", productId);
            // The result returns through handleActivityResult to mPurchaseFinishedListener.
            mHelper.launchPurchaseFlow(mActivity, productId, IabHelper.ITEM_TYPE_INAPP, PURCHASE_REQUEST_CODE, mPurchaseFinishedListener, mPayload);
        } else {
            bfgReporting.sharedInstance().logPurchaseError(8, -1, 4, "", productId);
            post("NOTIFICATION_PURCHASE_FAILED", productId);
        }
    }

    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, GooglePurchase purchase) {
            if (result.isSuccess()) {
                // Price micros and currency are copied from the cached product info onto the
                // purchase; without a cache entry they are not set here.
                Hashtable<String, Object> productInfo = productInformation(purchase.getSku());
                if (productInfo != null) {
                    purchase.setPriceMicros((String) productInfo.get("priceMicros"));
                    purchase.setCurrencyCode((String) productInfo.get("currency"));
                }
                mInventory.addPurchase(purchase);
                // Auto-consumable SKUs are jailed before verification, so the verifier can take
                // out the ones that fail.
                if (mAutoConsumableSkus.contains(purchase.getSku())) {
                    mJailedSKUs.add(purchase.getSku());
                }
                // The verifier receives the purchase together with the payload sent by
                // completePurchase.
                bfgVerificationGoogle.sharedInstance().onPurchaseFinished(purchase, mPayload);
            } else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED
                    || result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
                // Two codes count as a cancel: the helper's own code and the store's. Both post
                // CANCELLED and send no error report.
                post("NOTIFICATION_PURCHASE_CANCELLED", mPurchaseSku);
            } else {
                bfgLog.e(TAG, "Purchase failed: " + result);
                bfgReporting.sharedInstance().logPurchaseError(5, result.getResponse(), 4, "", mPurchaseSku);
                post("NOTIFICATION_PURCHASE_FAILED", mPurchaseSku);
            }
        }
    };

    @Override
    public void consumePurchase(final String sku) {
        GooglePurchase purchase = mInventory.getPurchase(sku);
        // A purchase missing from mInventory, or billing that is not ready, fails at once without
        // calling the store, using the same reporting path as a real consume.
        if (purchase == null || !billingReady()) {
            onConsumeFinished(sku, false);
            return;
        }
        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(GooglePurchase purchase, IabResult result) {
                if (result.isSuccess()) {
                    // Only a successful consume removes the purchase, so a failed one stays in
                    // mInventory and can be tried again.
                    mInventory.erasePurchase(sku);
                }
                // The call is qualified because the listener's own method has the same name.
                bfgPurchaseGoogle.this.onConsumeFinished(sku, result.isSuccess());
            }
        });
    }

    private void onConsumeFinished(String sku, boolean consumed) {
        // An auto-consumable SKU's purchase result waits for its consumption (see the verifier).
        boolean verified = mJailedSKUs.remove(sku);
        if (mAutoConsumableSkus.contains(sku)) {
            post((verified && consumed) ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED", sku);
        }
        // Every call ends with a consumption notification, whether or not the SKU is
        // auto-consumable.
        post(consumed ? "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED" : "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", sku);
    }

    @Override
    public void defineConsumableSKUs(Set<String> consumables) {
        // The whole set is replaced; a null argument leaves no SKU auto-consumable.
        mAutoConsumableSkus = Collections.synchronizedSet(new HashSet<String>());
        if (consumables != null) {
            mAutoConsumableSkus.addAll(consumables);
        }
    }

    @Override
    public void finishPurchase(String productId) {
        // DO NOTHING
    }

    @Override
    public String getAppstoreName() {
        return appstoreName;
    }

    @Override
    public String getSupportURL() {
        return "";
    }

    @Override
    public PublicInventory getVolatileInventory() {
        return mInventory;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no helper exists.
        return (mHelper != null) && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean postCurrentInventory() {
        // Posts nothing and always returns true.
        return true;
    }

    @Override
    public Hashtable<String, Object> productInformation() {
        if (mDefaultProductId == null) {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        // Still called when the default is null, and that returns null.
        return productInformation(mDefaultProductId);
    }

    @Override
    public Hashtable<String, Object> productInformation(String productId) {
        // A null id returns null, as does a SKU that was never fetched.
        return (productId == null) ? null : (Hashtable<String, Object>) mProductInformation.get(productId);
    }

    @Override
    public void restorePurchase() {
        if (mDefaultProductId == null) {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        // With a null default, the single-id overload does nothing and no notification is posted.
        restorePurchase(mDefaultProductId);
    }

    @Override
    public void restorePurchase(String productId) {
        if (productId != null) {
            List<String> productIds = new ArrayList<String>();
            productIds.add(productId);
            restorePurchase(productIds);
        }
    }

    @Override
    public void restorePurchase(final List<String> productIds) {
        // When billing is not ready, RESTORE_FAILED is posted at once and no COMPLETED follows.
        if (!billingReady()) {
            post("NOTIFICATION_RESTORE_FAILED", null);
            return;
        }
        // One SUCCEEDED per requested SKU the store reports owned, then COMPLETED.
        mHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, GoogleInventory inv) {
                if (result.isFailure()) {
                    bfgLog.d(TAG, "restorePurchase failed: " + result);
                    post("NOTIFICATION_RESTORE_FAILED", null);
                    return;
                }
                // Owned SKUs outside productIds are ignored and are not added to mInventory.
                for (String sku : productIds) {
                    GooglePurchase purchase = inv.getPurchase(sku);
                    if (purchase != null) {
                        mInventory.addPurchase(purchase);
                        post("NOTIFICATION_RESTORE_SUCCEEDED", sku);
                    }
                }
                post("NOTIFICATION_RESTORE_COMPLETED", null);
            }
        });
    }

    @Override
    public void resumeUsingService() {
        // No-op: the billing service stays bound while the app is paused.
    }

    @Override
    public void setCurrentUser(String currentUser) {
        mCurrentUserId = currentUser;
    }

    @Override
    public void setCurrentUserMarketplace(String marketplace) {
        mCurrentUserMarketplace = marketplace;
    }

    @Override
    public void setupService(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean startUsingService() {
        // Uses the activity stored by setupService. The helper is made once and kept until
        // cleanupService; the setup result is posted as BILLING_INITIALIZE_SUCCEEDED or FAILED.
        if (mHelper == null) {
            // This needs the activity from setupService, so setupService must be called first.
            mHelper = new bfgIabHelper(mActivity, bfgSettings.getString(bfgSettings.BFG_SETTING_STORE_KEY, null), 10);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    bfgLog.d(TAG, "Google Play billing setup: " + result);
                    post(result.isSuccess() ? "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED" : "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                }
            });
        }
        // Always returns true, even before setup finishes; readiness is signalled only by the
        // notification.
        return true;
    }

    @Override
    public void stopUsingService() {
        // No-op.
    }
}
