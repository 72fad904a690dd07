package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tappable area of an overlay; a tap performs the transition named by transitionId.
 */
public class bfgInterstitialHotspotParam extends bfgParam {
    @SerializedName("transitionId")
    @Expose
    public String transitionId;

    @SerializedName("frames")
    @Expose
    public Frames frames;

    /**
     * The hitbox for the landscape (HDL) and the portrait (HDP) image.
     */
    public static class Frames {
        @SerializedName("HDL")
        @Expose
        public bfgInterstitialHitboxParam HDL;

        @SerializedName("HDP")
        @Expose
        public bfgInterstitialHitboxParam HDP;
    }

    @Override
    public boolean conformsToRequirements() {
        return transitionId != null && transitionId.length() > 0 && frames != null &&
                (frames.HDL == null || frames.HDL.conformsToRequirements()) &&
                (frames.HDP == null || frames.HDP.conformsToRequirements());
    }
}
