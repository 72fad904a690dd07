package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload of a purchase error event.
 */
public class bfgPurchaseErrorParams extends bfgStandardParams {
    /**
     * The SDK's error code, e.g. 9 when MTS refused a purchase report.
     */
    @Expose
    @SerializedName("errorCode")
    int errorCode;
    /**
     * The store's response code, -1 when there is none.
     */
    @Expose
    @SerializedName("storeErrorCode")
    int storeErrorCode;
    /**
     * Where it failed: 1 pre-purchase check, 4 store response, 5 client verification, 6 report.
     */
    @Expose
    @SerializedName("errorStage")
    int errorStage;
    @Expose
    @SerializedName("purchasedProductId")
    String purchasedProductId;
    @Expose
    @SerializedName("requestedProductId")
    String requestedProductId;

    public bfgPurchaseErrorParams(int errorCode, int storeErrorCode, int errorStage, String purchasedProductId, String requestedProductId) {
        this.errorCode = errorCode;
        this.storeErrorCode = storeErrorCode;
        this.errorStage = errorStage;
        this.purchasedProductId = purchasedProductId;
        this.requestedProductId = requestedProductId;
    }
}
