/*
 * Carries one store purchase as the data block of a reported event. Two constructors map Amazon
 * and Google purchase objects onto the same fields, converting price, receipt and the test flag,
 * and a third takes every value directly. setTracking copies interstitial attribution fields onto
 * the purchase when they are present.
 */
package com.telvator.bfglib.bfgreporting;

import android.util.Base64;

import com.telvator.bfglib.bfgpurchase.AmazonPurchase;
import com.telvator.bfglib.bfgpurchase.GooglePurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class bfgPurchaseParams extends bfgStandardParams implements Serializable {
    @SerializedName("currency")
    @Expose
    String currency;
    @SerializedName("price")
    @Expose
    Double price;

    @SerializedName("priceString")
    @Expose
    String priceString;

    @SerializedName("txTimestamp")
    @Expose
    Long txTimestamp;
    @SerializedName("productId")
    @Expose
    public String productId;
    @SerializedName("userId")
    @Expose
    String userId;
    @SerializedName("transactionId")
    @Expose
    String transactionId;
    @SerializedName("receiptHash")
    @Expose
    String receiptHash;
    @SerializedName("receipt")
    @Expose
    String receipt;
    @SerializedName("testTransaction")
    @Expose
    boolean testTransaction;

    @SerializedName("signature")
    @Expose
    String signature;

    @SerializedName("channelSource")
    @Expose
    String channelSource;

    @SerializedName("channelSourceId")
    @Expose
    String channelSourceId;

    @SerializedName("overlayId")
    @Expose
    String overlayId;

    @SerializedName("hotspotTransitionId")
    @Expose
    String hotspotTransitionId;

    public bfgPurchaseParams(AmazonPurchase purchase) {
        currency = purchase.getCurrencyCode();
        price = purchase.getPriceDouble();
        priceString = purchase.getPrice();
        // Server transaction time must be a numeric string; otherwise Long.parseLong throws
        // NumberFormatException and construction fails.
        txTimestamp = Long.parseLong(purchase.getServerTxTime());
        productId = purchase.getSku();
        userId = purchase.getUserId();
        transactionId = purchase.getReceiptId();
        // The hash is taken from the raw receipt, while the receipt field holds its Base64 form
        // with no padding and no line breaks.
        receiptHash = bfgUtils.MD5(purchase.getReceipt());
        receipt = new String(Base64.encode(purchase.getReceipt().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
        testTransaction = purchase.getTestTransaction();
    }

    /**
     * priceString and the tracking fields stay null here, and userId is set to null explicitly.
     */
    public bfgPurchaseParams(GooglePurchase purchase) {
        currency = purchase.getCurrencyCode();
        // Google gives the price in micros, so dividing by one million gives units: "1990000"
        // becomes 1.99.
        price = Double.parseDouble(purchase.getPriceMicros()) / 1000000.0;
        txTimestamp = Long.parseLong(purchase.getServerTxTime());
        productId = purchase.getSku();
        userId = null;
        transactionId = purchase.getOrderId();
        // Unlike the Amazon path, the hash is taken over the purchase token rather than the
        // receipt.
        receiptHash = bfgUtils.MD5(purchase.getToken());
        receipt = new String(Base64.encode(purchase.getReceipt().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
        signature = purchase.getSignature();
        // An empty order id marks the purchase as a test transaction; any non-empty id marks it as
        // real.
        testTransaction = purchase.getOrderId().equalsIgnoreCase("");
    }

    /**
     * priceString stays null through this constructor, and receipt and hash are stored exactly as
     * given, with no encoding.
     */
    public bfgPurchaseParams(String currency, Double price, Long txTimestamp, String productId, String userId, String transactionId, String receiptHash, String receipt, boolean testTransaction, String signature) {
        this.currency = currency;
        this.price = price;
        this.txTimestamp = txTimestamp;
        this.productId = productId;
        this.userId = userId;
        this.transactionId = transactionId;
        this.receiptHash = receiptHash;
        this.receipt = receipt;
        this.testTransaction = testTransaction;
        this.signature = signature;
    }

    /**
     * A null argument leaves all four tracking fields unchanged.
     */
    public void setTracking(bfgInterstitialTrackingParams trackingParams) {
        if (trackingParams != null) {
            channelSource = trackingParams.channelSource;
            channelSourceId = trackingParams.channelSourceId;
            overlayId = trackingParams.overlayId;
            hotspotTransitionId = trackingParams.hotspotTransitionId;
        }
    }
}
