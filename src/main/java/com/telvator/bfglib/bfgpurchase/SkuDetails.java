/*
 * Parses one product's store JSON into string fields at construction; there are no setters, so the
 * object does not change afterwards.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store's description of one product, read from its JSON.
 */
public class SkuDetails {
    private String mSku;
    private String mPrice;
    /**
     * Kept as the raw string from the JSON, for example "1990000" for a price of 1.99.
     */
    private String mPriceMicros;
    private String mCurrencyCode;
    private String mTitle;
    private String mDescription;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        // Malformed JSON or a missing productId throws JSONException and no object is built; every
        // other key is optional and reads as an empty string when absent.
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mPriceMicros = o.optString("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getPriceMicros() { return mPriceMicros; }
    public String getCurrencyCode() { return mCurrencyCode; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
