package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A value given per store: the Google Play one and the Amazon one (a URL or a SKU).
 */
public class bfgInterstitialStoreParam extends bfgParam {
    @SerializedName("play")
    @Expose
    public String play;

    @SerializedName("amazon")
    @Expose
    public String amazon;

    @Override
    public boolean conformsToRequirements() {
        return (play != null && play.length() > 0) || (amazon != null && amazon.length() > 0);
    }
}
