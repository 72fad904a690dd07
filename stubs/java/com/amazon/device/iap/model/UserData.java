// Stand-in for the Amazon In-App Purchasing SDK's UserData (not served by a registry).
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserData {
    private final String userId;
    private final String marketplace;

    /**
     * Takes plain fields, unlike the Amazon SDK, whose constructor takes a builder.
     */
    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("userId", userId).put("marketplace", marketplace).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
