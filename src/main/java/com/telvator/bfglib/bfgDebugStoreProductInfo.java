package com.telvator.bfglib;

/**
 * Contains a wrapper for product information.
 */
public class bfgDebugStoreProductInfo {
    /** Stock keeping unit of this product. */
    private String mSku;
    /** Price in decimal units (e.g. 5.99 for $5.99) */
    private double mPrice;
    /** Price in micros (e.g. 4990000 for $4.99, or where 1 micro = $.000001) */
    private double mPrice_micros;
    /** ISO4217 currency code */
    private String mCurrency;
    /** Product title as it appears in the store. */
    private String mTitle;
    /** Product description as it appears in the store. */
    private String mDescription;
    /** Flag indicating whether this is a consumable product on the store. */
    private boolean mConsumable;

    /**
     * Values are stored exactly as given, and nothing ties price to price_micros. bfgDebugStore
     * passes both straight from the settings record, so the file must keep them consistent. For
     * example, price 0.99 needs price_micros 990000, since 0.99 × 1,000,000 = 990,000.
     */
    public bfgDebugStoreProductInfo(final String sku,
                                 double price,
                                 double price_micros,
                                 final String currency,
                                 final String title,
                                 final String description,
                                 boolean consumable) {
        this.mSku = sku;
        this.mPrice = price;
        this.mPrice_micros = price_micros;
        this.mCurrency = currency;
        this.mTitle = title;
        this.mDescription = description;
        this.mConsumable = consumable;
    }

    /** Gets whether or not this is a consumable product */
    public final boolean get_consumable() { return mConsumable; }

    /** Gets the ISO4217 currency */
    public final String get_currency() { return mCurrency; }

    /** Gets the descriptive text for the product */
    public final String get_description() { return mDescription; }

    /** Gets the price in decimal units (e.g. 5.99 for $5.99) */
    public final double get_price() { return mPrice; }

    /** Gets the price in micros (e.g. 4990000 for $4.99, or where 1 micro = $.000001) */
    public final double get_price_micros() { return mPrice_micros; }

    /** Gets the SKU */
    public final String get_sku() { return mSku; }

    /** Gets the title */
    public final String get_title() { return mTitle; }
}
