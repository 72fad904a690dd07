// Stand-in for the Amazon In-App Purchasing SDK's Receipt (not served by a registry).
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, ProductType productType, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    /**
     * In the Amazon SDK, a receipt counts as canceled when it has a cancel date. This stub keeps
     * no dates and returns the flag passed to its constructor.
     */
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku)
                    .put("itemType", productType).put("isCanceled", canceled).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
