package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One step of the sign-in trail: a scene shown or a hotspot tapped.
 */
public class bfgAuthFlowEventData implements Serializable {
    /**
     * Holds seconds, as bfgAuthFlowReporting fills it.
     */
    @Expose
    @SerializedName("timeStampMs")
    long timeStampMs;
    @Expose
    @SerializedName("uiName")
    String uiName;
    @Expose
    @SerializedName("shown")
    int shown;
    @Expose
    @SerializedName("clicked")
    int clicked;
    @Expose
    @SerializedName("hotSpot")
    String hotSpot;
    @Expose
    @SerializedName("origin")
    String origin;
}
