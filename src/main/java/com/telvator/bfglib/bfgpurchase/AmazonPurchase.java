/*
 * Records an Amazon-store purchase, keeping the raw item JSON, receipt id, user id and test flag
 * beside the type, SKU and currency fields it sets on its Purchase base.
 */
package com.telvator.bfglib.bfgpurchase;

public class AmazonPurchase extends Purchase {
    private static final String TAG = "AmazonPurchase";
    private String mItemString;
    private String mReceiptId;
    private boolean mTestTransaction;
    private String mUserId;

    public AmazonPurchase(String itemType, String originalJson,
            String sku, String receiptId, String userID, boolean testTransaction, String currencyCode) {
        mItemType = itemType;
        mItemString = originalJson;
        mSku = sku;
        mReceiptId = receiptId;
        mTestTransaction = testTransaction;
        mUserId = userID;
        mCurrencyCode = currencyCode;
    }

    public String getItemString() { return mItemString; }

    public String getReceiptId() { return mReceiptId; }

    public boolean getTestTransaction() { return mTestTransaction; }

    public String getUserId() { return mUserId; }

    public String toString() {
        // With no receipt set, the raw item string is returned as it is; otherwise both are
        // bracketed, so item "{...}" and receipt "r1" give "[{...} .r1]".
        return mReceipt == null ? mItemString : "[" + mItemString + " ." + mReceipt + "]";
    }
}
