package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Hashtable;

/**
 * Payload of the custom, bfgCustom and error events.
 */
public class bfgCustomEventParams extends bfgStandardParams {
    @SerializedName("eventName")
    @Expose
    public String eventName;

    /**
     * May be null (logEvent).
     */
    @SerializedName("eventData")
    @Expose
    public Hashtable<String, Object> eventData;
}
