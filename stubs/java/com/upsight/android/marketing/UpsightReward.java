// Stand-in for the Upsight SDK's UpsightReward (not served by a registry).
package com.upsight.android.marketing;

import org.json.JSONObject;

public interface UpsightReward {
    String getProduct();

    int getQuantity();

    JSONObject getSignatureData();
}
