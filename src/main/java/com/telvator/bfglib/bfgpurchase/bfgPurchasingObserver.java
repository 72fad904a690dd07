/*
 * Receives Amazon IAP listener callbacks and hands each response to its own AsyncTask, so the
 * response is handled in doInBackground rather than on the thread that delivered the callback.
 * Product data is passed to the shared bfgPurchaseAmazon instance, purchase responses are reported
 * and then fulfilled, and purchase-update batches are fulfilled and paged until the service
 * reports no more. The user identity lives in bfgPurchase.sharedInstance(). A user-data response
 * stores that user and then requests its purchase history. A purchase response from a different
 * user switches the stored user, while purchase updates for a different user are dropped. Each
 * cast to bfgPurchaseAmazon assumes the shared purchase instance is that subclass and throws
 * ClassCastException otherwise.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Amazon IAP listener that hands each response to a background task.
 */
public class bfgPurchasingObserver implements PurchasingListener {

    private static final String TAG = "bfgPurchasingObserver";
	private final Activity mActivity;
    /**
     * Synchronized set because the AsyncTasks that read and remove request ids run off the main
     * thread; purchase-update handling removes the response's request id when present.
     */
    private Set<String> mUnfiltertedPurchaseUpdateRequests;


    /**
     * @param mActivity activity used to access the per-user shared preferences
     */
    public bfgPurchasingObserver(final Activity mActivity) {
        this.mActivity = mActivity;
        this.mUnfiltertedPurchaseUpdateRequests = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Gets the SharedPreferences named after the current user.
     *
     * @return A SharedPreferences for the current user.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        final String currentUser = bfgPurchase.sharedInstance().getCurrentUser();
        final String commonSharedPreferencesNamespace = currentUser;
        // The preferences file is named by the current user's string form, so each signed-in user
        // gets a separate private store; switching users via setCurrentUser changes which file
        // later calls open.
        return mActivity.getSharedPreferences(commonSharedPreferencesNamespace, Context.MODE_PRIVATE);
    }

    /**
     * Creates and returns an Editor for the current user's preferences.
     *
     * @return Editor for the current user's preferences.
     */
    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferencesForCurrentUser().edit();
    }

    /**
     * Handles the product data returned by the Amazon IAP service.
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        new ProductDataAsyncTask().execute(productDataResponse);
    }

    /**
     * Product info is delivered per product, in the map's iteration order, and nothing is returned
     * to onPostExecute; a FAILED status reaches the default branch and does nothing.
     */
    private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {
        @Override
        protected Void doInBackground(ProductDataResponse... productDatas) {
            ProductDataResponse productDataResponse = productDatas [ 0 ];
            final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
            switch (status) {
                // NOT_SUPPORTED only adds logging of the unavailable SKUs; the missing break then
                // runs the SUCCESSFUL branch, so any product data returned with it is still
                // delivered.
                case NOT_SUPPORTED:
                    for (String sku : productDataResponse.getUnavailableSkus()) {
                        bfgLog.v(TAG, "Unavailable SKU:" + sku);
                    }
                    // falls through to process any returned product data
                case SUCCESSFUL:
                    final Map<String, Product> productData = productDataResponse.getProductData();
                    for (String key : productData.keySet()) {
                        final Product product = productData.get(key);

                        bfgPurchaseAmazon purchaseService = (bfgPurchaseAmazon) bfgPurchase.sharedInstance();
                        // Called once per returned product, so a response with three SKUs in its
                        // product data gives three calls.
                        purchaseService.onProductInfoRetrieved(product);

                        bfgLog.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(),
                                product.getDescription()));
                    }
                    //you can check productDataResponse.getUnavailableSkus() to see which skus are unavailable
                    break;
                default:
                    break;
            }

            return null;
        }


	}

	/**
     * Handles the result of a purchase request.
     */
    @Override
    public void onPurchaseResponse( final PurchaseResponse purchaseResponse )
    {
        new PurchaseAsyncTask().execute( purchaseResponse );
    }

    /**
     * The Boolean result only reaches onPostExecute: true for SUCCESSFUL or ALREADY_PURCHASED,
     * false when no user is signed in or for any other status.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseResponse... purchaseResponses) {

            PurchaseResponse purchaseResponse = purchaseResponses[0];

            boolean bSuccess = true;
            
            final bfgPurchaseAmazon purchaseService = (bfgPurchaseAmazon) bfgPurchase.sharedInstance();
            final Receipt receipt = purchaseResponse.getReceipt();
            final String currentUser = bfgPurchase.sharedInstance().getCurrentUser();
            final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();

            // No user data means the response is dropped before onPurchaseTaskComplete, so the
            // purchase service is not told about it.
            if (purchaseResponse.getUserData() == null) {
                // There is no user currently signed into the Amazon Client on the device, so abort.
                bfgLog.d(TAG, "No user currently logged into the Amazon client.");
                return false;
            } else {
                final String newUser = purchaseResponse.getUserData().toString();
                if (newUser.equals(currentUser)) {
                    // The current user is the same.
                } else {
                    // Switching users: record the new user and request its purchase updates,
                    // then continue handling this response.
                    bfgPurchase.sharedInstance().setCurrentUser(newUser);
                    // Passing true requests the new user's purchase updates from the start; the
                    // response keeps being handled, now under the new current user.
                    initiatePurchaseUpdatesRequest(true);
                }
            }

            // Reported before the status switch, so the purchase service sees every response that
            // has user data, including failures.
            purchaseService.onPurchaseTaskComplete(purchaseResponse);

            switch (status) {
                case SUCCESSFUL:
                    printReceipt(receipt);

                    // Only a SUCCESSFUL purchase is acknowledged here; ALREADY_PURCHASED leaves
                    // fulfillment to the purchase-updates path.
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    break;
                case ALREADY_PURCHASED:
                    break;
                case INVALID_SKU:
                case FAILED:
                    bSuccess = false;
                    break;
                case NOT_SUPPORTED:
                    bSuccess = false;
                    break;
                default:
                    bSuccess = false;
                    break;
            }

            return bSuccess;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            super.onPostExecute(bSuccess);

            if (bSuccess) {

            } else {

            }
        }
    }



    /**
     * Handles a batch of purchase updates. Further batches are requested while the
     * response reports that more are available.
     */
    @Override
    public void onPurchaseUpdatesResponse( final PurchaseUpdatesResponse purchaseUpdatesResponse )
    {
        new PurchaseUpdatesAsyncTask().execute( purchaseUpdatesResponse );
    }

    /**
     * Handles one batch; the next batch arrives as a separate callback and task, started by the
     * hasMore check below.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... purchaseUpdatesResponses) {

            PurchaseUpdatesResponse purchaseUpdatesResponse = purchaseUpdatesResponses[0];

            boolean bSuccess = true;

            final String requestId = purchaseUpdatesResponse.getRequestId().toString();
            final bfgPurchaseAmazon purchaseService = (bfgPurchaseAmazon) bfgPurchase.sharedInstance();
            final String currentUser = bfgPurchase.sharedInstance().getCurrentUser();
            final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();

            if (purchaseUpdatesResponse.getUserData() == null) {
                // There is no user currently signed into the Amazon Client on the device, so abort.
                bfgLog.d(TAG, "No user currently logged into the Amazon client.");
                return false;
            } else {
                final String newUser = purchaseUpdatesResponse.getUserData().toString();
                if (newUser.equals(currentUser)) {
                    // The current user is the same.
                } else {
                    // Unlike a purchase response, a batch for a different user does not switch
                    // users; it is dropped unprocessed and the stored user stays as it was.
                    return false;
                }
            }

            if (mUnfiltertedPurchaseUpdateRequests.contains(requestId)) {
                mUnfiltertedPurchaseUpdateRequests.remove(requestId);
            }

            purchaseService.onPurchaseUpdatesTaskComplete(purchaseUpdatesResponse);

            switch ( status ) {
                case SUCCESSFUL:
                    for ( final Receipt receipt : purchaseUpdatesResponse.getReceipts() ) {
                        // Only ENTITLED and CONSUMABLE receipts are marked FULFILLED; receipts of
                        // other product types are only passed to printReceipt.
                        switch (receipt.getProductType()) {

                            case ENTITLED:
                                PurchasingService.notifyFulfillment( receipt.getReceiptId(), FulfillmentResult.FULFILLED );
                                break;

                            case CONSUMABLE:
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED );
                                break;
                        }

                        printReceipt( receipt );
                    }

                    if ( purchaseUpdatesResponse.hasMore() ) {
                        // Call getPurchaseUpdates again if there are more purchase transactions stored by the SDK
                        initiatePurchaseUpdatesRequest( false );
                    } else {
                        // Reached only on a SUCCESSFUL final batch, so a failed batch never
                        // signals the end of the update sequence.
                        purchaseService.onPurchaseUpdatesLastBatchProcessed();
                    }

                    break;
                case FAILED:
                    bSuccess = false;
                    break;
                case NOT_SUPPORTED:
                    bSuccess = false;
                    break;
                default:
                    bSuccess = false;
                    break;
            }

            return bSuccess;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            super.onPostExecute(bSuccess);

            if (bSuccess) {

            } else {

            }
        }
    }

    /**
     * reset true asks for the user's updates from the start, false continues from the last batch;
     * this covers the user-data, user-switch and paging paths.
     */
    public void initiatePurchaseUpdatesRequest( final boolean reset ) {
        PurchasingService.getPurchaseUpdates( reset );
    }

    /**
     * Stores the current user and marketplace, then requests that user's purchase updates.
     */
    @Override
    public void onUserDataResponse( final UserDataResponse userDataResponse )
    {
    	new UserDataResponseAsyncTask().execute( userDataResponse );
    }

    /**
     * On SUCCESSFUL, the user id string and marketplace are stored in doInBackground; the
     * purchase-updates request waits for onPostExecute, so it starts only after both are set.
     */
    private class UserDataResponseAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(UserDataResponse... userDataResponses) {

            UserDataResponse userDataResponse = userDataResponses[0];

            boolean bSuccess = true;

            final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    final UserData userData = userDataResponse.getUserData();
                    bfgPurchase.sharedInstance().setCurrentUser( userData.toString() );
                    bfgPurchase.sharedInstance().setCurrentUserMarketplace(userData.getMarketplace());
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    // FAILED and NOT_SUPPORTED leave the stored user unchanged, and onPostExecute
                    // then requests no purchase updates.
                    bfgLog.e( TAG, "onGetUserIdResponse: Unable to get user ID." );
                    bSuccess = false;
                    break;
            }

            return bSuccess;
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {
            super.onPostExecute(bSuccess);

            if (bSuccess) {
                initiatePurchaseUpdatesRequest( true );
            } else {

            }
        }
    }

    private void printReceipt( final Receipt receipt ) {

    }
}
