// Stand-in for the Upsight SDK's UpsightPurchase (not served by a registry).
package com.upsight.android.marketing;

public interface UpsightPurchase {
    String getProduct();

    int getQuantity();
}
