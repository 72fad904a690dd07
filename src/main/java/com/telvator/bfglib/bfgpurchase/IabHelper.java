/*
 * Wraps the Google Play in-app billing service. startSetup binds IInAppBillingService and checks
 * billing support; launchPurchaseFlow, queryInventory and consumeAsync throw IllegalStateException
 * until it succeeds. The asynchronous calls share one busy flag, set by flagStartAsync and cleared
 * by flagEndAsync. A purchase therefore stays in progress until handleActivityResult receives the
 * purchase screen's result. Inventory and consume work runs on a new thread and reports back
 * through a Handler created on the caller's thread.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Google Play billing service (in-app billing API 3) through its bound
 * IInAppBillingService. One asynchronous operation runs at a time; the start of another throws
 * IllegalStateException, and the end of each calls flagEndAsync(). Purchases are accepted only
 * when their signature verifies against the store's public key.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Codes the store itself returns; success is 0.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own failures are negative, so they never collide with the store's codes inside
     * an IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Billing API version passed to every service call.
     */
    static final int API_VERSION = 3;
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Set only when the connected service reports billing support; checkSetupDone reads it before
     * each operation.
     */
    boolean mSetupDone = false;
    /**
     * Busy flag shared by every asynchronous operation; mAsyncOperation names the current one for
     * the error message.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";
    /** The store's public key (base64 X.509), against which purchase signatures are verified. */
    String mSignatureBase64;

    /**
     * These three remember the purchase in flight between launchPurchaseFlow and
     * handleActivityResult.
     */
    int mRequestCode;
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, GooglePurchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, GoogleInventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(GooglePurchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<GooglePurchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper does not hold the caller's activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports in-app items; the listener gets the
     * result.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as "billing unavailable", so a null service interface reports that code
                // instead of throwing.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    // A failing IPC call is reported through the listener as -1001, not thrown.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any non-zero response, such as 3 for billing unavailable, leaves setup undone,
                // and later operations throw.
                mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
                listener.onIabSetupFinished(new IabResult(response, "Setting up in-app billing"));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails, the listener is called at once on this thread; otherwise it is
        // called later from onServiceConnected.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    public void dispose() {
        // Unbinding happens only if a binding was made; afterwards checkSetupDone throws until
        // startSetup succeeds again.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /**
     * Asks the store for the purchase screen of sku and starts it; the result comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Throws before the busy flag is set, so a setup error leaves no operation marked in
        // progress.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            // A refused buy intent, for example one for an already owned item, clears the busy
            // flag and reports the store's code with no purchase.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                bfgLog.e(TAG, "Unable to buy item, error response: " + response);
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the purchase screen starts, so handleActivityResult can match the
            // returning request code.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // On success the busy flag stays set; only handleActivityResult clears it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Each failure path clears the busy flag before notifying, so the listener may start
            // another operation.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the purchase screen's result. Returns false when the result is not this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A request code from another screen, or a second result for the same purchase, returns
        // false and touches no state.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before anything else, so a repeated result for this request is
        // ignored.
        mPurchaseListener = null;
        // The flag is cleared before the listener runs, so the listener may start a new operation.
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // Intent extras without RESPONSE_CODE count as 0, success.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        IabResult result;
        GooglePurchase purchase = null;

        // Both checks must pass: RESULT_OK with store code 0 is a completed purchase, while
        // RESULT_OK with code 1 becomes "Problem purchasing item" carrying code 1.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    // The purchase object is built before verification and is passed to the
                    // listener even when verification fails, so the listener must check the result
                    // code.
                    purchase = new GooglePurchase(mPurchasingItemType, purchaseData, dataSignature);
                    result = verifyPurchase(mSignatureBase64, purchaseData, dataSignature)
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                            : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The screen closed normally but the store reported an error; its code is passed on
            // unchanged.
            result = new IabResult(responseCode, "Problem purchasing item");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancellation becomes the helper's -1005, not the store's 1.
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
        }

        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Reads the owned items and, when querySkuDetails is set, the details of those and of
     * moreSkus. Purchases whose signature does not verify fail the whole query.
     */
    public GoogleInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Synchronous and blocking on IPC; queryInventoryAsync runs it off the calling thread.
        checkSetupDone("queryInventory");
        try {
            GoogleInventory inv = new GoogleInventory();
            // Owned items are read first, because querySkuDetails adds their SKUs to the details
            // request.
            int r = queryPurchases(inv);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items)");
            }
            if (querySkuDetails) {
                r = querySkuDetails(inv, moreSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(r, "Error refreshing inventory (querying prices of items)");
                }
            }
            return inv;
        } catch (RemoteException e) {
            // IPC and parse errors are rethrown as IabException with helper codes, so callers
            // handle a single exception type.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory", e);
        }
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // The Handler binds to the calling thread, which must have a Looper; the listener runs on
        // that thread.
        final Handler handler = new Handler();
        checkSetupDone("queryInventory");
        // Unlike queryInventory, this takes the busy flag and throws if another asynchronous
        // operation is running.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
                GoogleInventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                // The flag is cleared on the worker thread before the listener is posted.
                flagEndAsync();

                final IabResult result_f = result;
                final GoogleInventory inv_f = inv;
                // On failure the listener gets the error result with a null inventory.
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        }).start();
    }

    void consume(GooglePurchase itemInfo) throws IabException {
        try {
            String token = itemInfo.getToken();
            // A purchase without a token cannot be consumed; this fails with -1007 before any
            // service call.
            if (TextUtils.isEmpty(token)) {
                throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku " + itemInfo.getSku());
            }
            // A non-zero store code becomes an IabException carrying that same code.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + itemInfo.getSku(), e);
        }
    }

    /**
     * Wraps the purchase in a one-element list, so the single listener receives purchases.get(0)
     * and results.get(0).
     */
    public void consumeAsync(GooglePurchase purchase, OnConsumeFinishedListener listener) {
        List<GooglePurchase> purchases = new ArrayList<GooglePurchase>();
        purchases.add(purchase);
        consumeAsyncInternal(purchases, listener, null);
    }

    void consumeAsyncInternal(final List<GooglePurchase> purchases,
            final OnConsumeFinishedListener singleListener,
            final OnConsumeMultiFinishedListener multiListener) {
        // As in queryInventoryAsync, the Handler ties the callbacks to the calling thread.
        final Handler handler = new Handler();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // A failure on one purchase does not stop the rest; results keeps the order of
                // purchases.
                for (GooglePurchase purchase : purchases) {
                    try {
                        consume(purchase);
                        results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                    } catch (IabException ex) {
                        results.add(ex.getResult());
                    }
                }
                // The flag is cleared once every purchase has been tried, before the listeners
                // run.
                flagEndAsync();

                handler.post(new Runnable() {
                    public void run() {
                        // With an empty purchases list, the single listener would hit get(0) and
                        // throw, so it is only meaningful with consumeAsync's one-element list.
                        if (singleListener != null) {
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                        if (multiListener != null) {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Throws instead of returning a code, so callers learn at once that startSetup has not
     * succeeded.
     */
    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Not synchronized; the flag is set on the calling thread and cleared on whichever thread
     * finishes the work.
     */
    void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Reads every page of owned items. A signature failure skips that item but continues, and the
     * final result is -1003.
     */
    int queryPurchases(GoogleInventory inv) throws JSONException, RemoteException {
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            // The first request sends a null token; later requests send the token from the
            // previous page.
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Either list missing makes the whole answer unusable, so -1002 is returned without
            // reading further.
            if (purchaseDataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                // The two lists are parallel: the signature at index i belongs to the purchase at
                // index i.
                String signature = signatureList.get(i);
                // Example: of three purchases, one fails verification; two are added and -1003 is
                // returned, which makes queryInventory throw and discard the inventory.
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    inv.addPurchase(new GooglePurchase(ITEM_TYPE_INAPP, purchaseData, signature));
                } else {
                    bfgLog.w(TAG, "Purchase signature verification failed; not adding item");
                    verificationFailed = true;
                }
            }
            // An empty or absent token ends paging.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(GoogleInventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Example: owned [a] and moreSkus [a, b] give [a, b]; duplicates are skipped.
        ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With no SKUs, the service is not called and the result is success.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        // A reply without a details list counts as an error: the store's code if non-zero,
        // otherwise -1002.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = getResponseCode(skuDetails);
            return (response != BILLING_RESPONSE_RESULT_OK) ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** A missing response code means OK, as the store leaves it out on success. */
    static int getResponseCode(Bundle b) {
        // A null bundle or an absent key both count as 0, success.
        Object o = (b == null) ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Any numeric type, Integer or Long, is accepted; a value of any other type gives -1002.
        return (o instanceof Number) ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the public
     * key; a missing key, data or signature gives false.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any empty input fails verification instead of throwing.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            bfgLog.e(TAG, "Purchase verification failed: missing key, data or signature");
            return false;
        }
        try {
            // The key is base64-decoded DER X.509; a malformed key or signature lands in the catch
            // below and gives false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The data is hashed as its Java bytes, so it must be the exact text the store signed.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            bfgLog.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
