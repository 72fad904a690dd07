// Stand-in for the Amazon In-App Purchasing SDK's FulfillmentResult (not served by a registry).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
