package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload of the mktTracking event: an interstitial overlay shown or a hotspot clicked. A purchase
 * made from it carries its channel fields (bfgPurchaseParams.setTracking).
 */
public class bfgInterstitialTrackingParams extends bfgStandardParams {
    @Expose
    @SerializedName("channelSource")
    public String channelSource;
    @Expose
    @SerializedName("channelSourceId")
    public String channelSourceId;
    @Expose
    @SerializedName("overlayId")
    public String overlayId;
    @Expose
    @SerializedName("hotspotTransitionId")
    public String hotspotTransitionId;
    @Expose
    @SerializedName("clicked")
    public int clicked;
    @Expose
    @SerializedName("shown")
    public int shown;

    public bfgInterstitialTrackingParams(String scenarioId) {
        channelSource = "BFinterstitials";
        channelSourceId = scenarioId;
    }
}
