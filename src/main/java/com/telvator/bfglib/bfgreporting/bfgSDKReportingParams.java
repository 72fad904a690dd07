/*
 * Sends the event's name beside a bfgPremiumEventData object, next to the standard deviceInfo.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload of the "sdkSessionEnd" custom event.
 */
public class bfgSDKReportingParams extends bfgStandardParams {
    @SerializedName("eventName")
    @Expose
    public String eventName;

    @SerializedName("eventData")
    @Expose
    public bfgPremiumEventData eventData;
}
