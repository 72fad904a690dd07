package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A hotspot's rectangle in pixels of the overlay's background image: (x1, y1) top left,
 * (x2, y2) bottom right.
 */
public class bfgInterstitialHitboxParam extends bfgParam {
    @SerializedName("x1")
    @Expose
    public int x1;

    @SerializedName("y1")
    @Expose
    public int y1;

    @SerializedName("x2")
    @Expose
    public int x2;

    @SerializedName("y2")
    @Expose
    public int y2;

    @Override
    public boolean conformsToRequirements() {
        return x1 >= 0 && y1 >= 0 && x2 > x1 && y2 > y1;
    }
}
