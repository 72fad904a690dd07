package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialClientPropertiesParam extends bfgParam {
    /**
     * Whole percentage of the screen kept free around the overlay on each side, e.g. 10.
     */
    @SerializedName("gutterPercent")
    @Expose
    public Integer gutterPercent;

    @Override
    public boolean conformsToRequirements() {
        return gutterPercent == null || (gutterPercent >= 0 && gutterPercent < 50);
    }
}
