package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Base of every MTS event payload (the "data" block of bfgMTSWrapperParams).
 */
public abstract class bfgStandardParams implements Serializable {
    /**
     * The subclass name. The event queue is saved with it, so that its RuntimeTypeAdapterFactory
     * can read each stored event back as its subclass. bfgStandardParamsExclusionStrategy keeps
     * it out of what is sent.
     */
    @SerializedName("type")
    String type = getClass().getSimpleName();

    @SerializedName("deviceInfo")
    @Expose
    public bfgDeviceInfoParams deviceInfo = new bfgDeviceInfoParams();
}
