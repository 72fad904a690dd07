/*
 * Built from the store's purchase JSON and its signature. The constructor keeps the JSON text
 * unchanged as the receipt, because the signature covers that exact text. It also copies the order
 * id, product id, payload and token out of the JSON for the getters.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: the purchase JSON the store signed, and its signature.
 */
public class GooglePurchase extends Purchase {
    private String mOrderId;
    private String mDeveloperPayload;
    private String mToken;
    private String mSignature;
    /**
     * Not part of the purchase JSON; it stays null until setPriceMicros is called.
     */
    private String mPriceMicros;

    public GooglePurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // Invalid JSON throws JSONException out of the constructor; a missing key only yields ""
        // through optString.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
        // Kept exactly as received, since verifyPurchase checks the signature against these
        // characters.
        mReceipt = jsonPurchaseInfo;
    }

    public String getOrderId() { return mOrderId; }

    public String getDeveloperPayload() { return mDeveloperPayload; }

    public String getToken() { return mToken; }

    public String getSignature() { return mSignature; }

    public String getPriceMicros() { return mPriceMicros; }
    public void setPriceMicros(String priceMicros) { mPriceMicros = priceMicros; }
}
