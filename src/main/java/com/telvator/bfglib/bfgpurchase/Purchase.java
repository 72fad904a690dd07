/*
 * Holds one store transaction as plain fields: SKU, item type, receipt, price as text and as a
 * number, currency, server transaction time and play session id. Store subclasses in this package
 * fill the package-private fields directly, and callers use the getters and setters.
 */
package com.telvator.bfglib.bfgpurchase;

/**
 * One store transaction, as reported to the verifier and the purchase server.
 */
public abstract class Purchase {
    /**
     * mItemType and mSku have no setter, so only code in this package writes them.
     */
    String mItemType;
    String mSku;
    String mCurrencyCode;
    String mReceipt;
    String mPrice;
    /**
     * The numeric price is set apart from the text mPrice; nothing here keeps the two in step.
     */
    double mPriceDouble;
    String mServerTxTime;
    String mPlaySessionId;

    public String getSku() { return mSku; }

    public String getReceipt() { return mReceipt; }
    public void setReceipt(String receipt) { mReceipt = receipt; }

    public String getPrice() { return mPrice; }
    public void setPrice(String price) { mPrice = price; }

    public String getCurrencyCode() { return mCurrencyCode; }
    public void setCurrencyCode(String currencyCode) { mCurrencyCode = currencyCode; }

    public double getPriceDouble() { return mPriceDouble; }
    public void setPriceDouble(double priceDouble) { mPriceDouble = priceDouble; }

    public String getServerTxTime() { return mServerTxTime; }
    public void setServerTxTime(String serverTxTime) { mServerTxTime = serverTxTime; }

    /**
     * Write-only here: no getter is declared for the session id.
     */
    public void setPlaySessionId(String playSessionId) { mPlaySessionId = playSessionId; }
}
