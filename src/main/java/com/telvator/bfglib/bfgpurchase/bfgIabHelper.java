package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class bfgIabHelper extends IabHelper {

    // Error code reported when a call cannot be added to the async call queue.
    public static final int BFGIABHELPER_ASYNC_QUEUE_FULL = -2000;
    
    protected Handler       mHandler            = null;
    protected Queue<IabHelperAsyncCall> mCall_queue = null;

    public bfgIabHelper(Context ctx, String publicKey, int queue_length)
    {
        super(ctx, publicKey);

        mHandler = new Handler();
        mCall_queue = new ArrayBlockingQueue<IabHelperAsyncCall>(queue_length);
    }

    protected class IabHelperAsyncCall
    {
    }
    
    protected class IabHelperAsyncCallLaunchPurchaseFlow extends IabHelperAsyncCall
    {
        public IabHelperAsyncCallLaunchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
        {
            mAct = act;
            mSku = sku;
            mItemType = itemType;
            mRequestCode = requestCode;
            mListener = listener;
            mExtraData = extraData;
        }
        
        public Activity mAct;                 // The activity associated with the call.
        public String mSku;                   // The SKU of the item being purchased.
        public String mItemType;              // The item type
        public int mRequestCode;              // The request code associated with the call.
        public OnIabPurchaseFinishedListener mListener;              // The listener.
        public String mExtraData;             // Extra data passed along with the purchase.
    }

    protected class IabHelperAsyncCallqueryInventoryAsync extends IabHelperAsyncCall
    {
        public IabHelperAsyncCallqueryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
        {
            mQuerySkuDetails = querySkuDetails;
            mMoreSkus = moreSkus;
            mListener = listener;
        }
        
        public boolean mQuerySkuDetails;      // Whether SKU details are queried.
        public List<String> mMoreSkus;        // Additional SKUs to query.
        public QueryInventoryFinishedListener mListener; // Callback to receive inventory information.
    }
    
    protected class IabHelperAsyncCallConsumeAsyncInternal extends IabHelperAsyncCall
    {
        public IabHelperAsyncCallConsumeAsyncInternal(List<com.telvator.bfglib.bfgpurchase.GooglePurchase> purchases, OnConsumeFinishedListener singleListener, OnConsumeMultiFinishedListener multiListener)
        {
            mPurchases = purchases;
            mSingleListener = singleListener;
            mMultiListener = multiListener;
        }
        public List<com.telvator.bfglib.bfgpurchase.GooglePurchase> mPurchases;   // List of purchases to consume.
        public OnConsumeFinishedListener mSingleListener;                             // Single consumption listener to be called back when a consumption completes.
        public OnConsumeMultiFinishedListener mMultiListener;                         // Multi consumption listener to be called back when all consumptions complete.
    }
    
    
    protected final void check_call_queue()
    {
        IabHelperAsyncCall queue_call = null;
        Queue<IabHelperAsyncCall> call_queue = mCall_queue;
        
        // Do not do anything if the call queue is empty or if another bfgIabHelper call is in progress.
        if (call_queue.isEmpty() || mAsyncInProgress)
            return;
        
        // Get the first call in the queue.
        try {
            queue_call = call_queue.remove();
        }
        catch (NoSuchElementException e) {
        }
        
        if (queue_call != null) {
            Class<?> my_queue_call_class = queue_call.getClass();
            
            try {
                if (my_queue_call_class == IabHelperAsyncCallLaunchPurchaseFlow.class) {
                    IabHelperAsyncCallLaunchPurchaseFlow call_launchPurchaseFlow = (IabHelperAsyncCallLaunchPurchaseFlow) queue_call;
                    do_launchPurchaseFlow(call_launchPurchaseFlow.mAct, call_launchPurchaseFlow.mSku, call_launchPurchaseFlow.mItemType, call_launchPurchaseFlow.mRequestCode, call_launchPurchaseFlow.mListener, call_launchPurchaseFlow.mExtraData);
                }
                else if (my_queue_call_class == IabHelperAsyncCallqueryInventoryAsync.class) {
                    IabHelperAsyncCallqueryInventoryAsync call_queryInventoryAsync = (IabHelperAsyncCallqueryInventoryAsync) queue_call;
                    do_queryInventoryAsync(call_queryInventoryAsync.mQuerySkuDetails, call_queryInventoryAsync.mMoreSkus, call_queryInventoryAsync.mListener);
                }
                else if (my_queue_call_class == IabHelperAsyncCallConsumeAsyncInternal.class) {
                    IabHelperAsyncCallConsumeAsyncInternal call_consumeAsyncInternal = (IabHelperAsyncCallConsumeAsyncInternal) queue_call;
                    do_consumeAsyncInternal(call_consumeAsyncInternal.mPurchases, call_consumeAsyncInternal.mSingleListener, call_consumeAsyncInternal.mMultiListener);
                }
            }
            catch (IllegalStateException e) {
                // Reschedule call queue service.
                mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            check_call_queue();
                        }
                    });
                
                throw e;
            }
        }
    }
    
    protected void do_launchPurchaseFlow(Activity act, String mSkuToPurchase, String mItemType, int mPurchaseRequestCode, OnIabPurchaseFinishedListener mPurchaseListener, String extraData) 
    {
        super.launchPurchaseFlow(act, mSkuToPurchase, mItemType, mPurchaseRequestCode, mPurchaseListener, extraData);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) 
    {
        // Add IabHelper call to the queue.
        try {
            append_call(new IabHelperAsyncCallLaunchPurchaseFlow(act, sku, itemType, requestCode, listener, extraData));
        }
        catch (IabException e) {
            // Just drop the IabHelper call if the internal call queue is full.
        }
        
        // Check the call queue.
        check_call_queue();
    }

    protected final void append_call(IabHelperAsyncCall call) throws IabException
    {
        try {
            mCall_queue.add(call);
        }
        catch (IllegalStateException e) {
            throw new IabException(BFGIABHELPER_ASYNC_QUEUE_FULL, "BFG IabHelper: Async queue is full.");
        }
    }

    protected void do_queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        super.queryInventoryAsync(querySkuDetails, moreSkus, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, QueryInventoryFinishedListener listener)
    {
        // Add IabHelper call to the queue.
        try {
            append_call(new IabHelperAsyncCallqueryInventoryAsync(querySkuDetails, moreSkus, listener));
        }
        catch (IabException e) {
            // Just drop the IabHelper call if the internal call queue is full.
        }
        
        // Check the call queue.
        check_call_queue();
    }
    
    protected void do_consumeAsyncInternal(final List<GooglePurchase> purchases,
        final OnConsumeFinishedListener singleListener,
        final OnConsumeMultiFinishedListener multiListener)
    {
        super.consumeAsyncInternal(purchases, singleListener, multiListener);
    }
    
    void consumeAsyncInternal(final List<GooglePurchase> purchases,
        final OnConsumeFinishedListener singleListener,
        final OnConsumeMultiFinishedListener multiListener)
    {
        // Add IabHelper call to the queue.
        try {
            append_call(new IabHelperAsyncCallConsumeAsyncInternal(purchases, singleListener, multiListener));
        }
        catch (IabException e) {
            // Just drop the IabHelper call if the internal call queue is full.
        }
        
        // Check the call queue.
    	check_call_queue();
    }

    void flagEndAsync() {
        super.flagEndAsync();
        
        // Check the call queue.
        mHandler.post(new Runnable() {
                @Override
                public void run() {
                    check_call_queue();
                }
            });
    }
}
