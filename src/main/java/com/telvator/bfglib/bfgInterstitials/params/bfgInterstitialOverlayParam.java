package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One screen of a scenario: its background image per orientation, its hotspots, and the
 * metadata (a JSON object as text) delivered as payload by its transitions.
 */
public class bfgInterstitialOverlayParam extends bfgParam {
    @SerializedName("id")
    @Expose
    public String id;

    /**
     * The id tracking reports the overlay under; stays the same across scenario versions.
     */
    @SerializedName("immutableId")
    @Expose
    public String immutableId;

    @SerializedName("assets")
    @Expose
    public Assets assets;

    @SerializedName("hotspots")
    @Expose
    public List<bfgInterstitialHotspotParam> hotspots;

    @SerializedName("metadata")
    @Expose
    public String metadata;

    /**
     * The landscape (HDL) and portrait (HDP) asset; at least one is present.
     */
    public static class Assets {
        @SerializedName("HDL")
        @Expose
        public Asset HDL;

        @SerializedName("HDP")
        @Expose
        public Asset HDP;
    }

    public static class Asset {
        @SerializedName("backgroundImageURL")
        @Expose
        public String backgroundImageURL;
    }

    @Override
    public boolean conformsToRequirements() {
        if (id == null || id.length() == 0 || immutableId == null || immutableId.length() == 0 || assets == null || hotspots == null) {
            return false;
        }
        if (!hasImage(assets.HDL) && !hasImage(assets.HDP)) {
            return false;
        }
        // An asset present without an image URL, or a hotspot without a hitbox for an orientation
        // that has an asset, cannot be laid out.
        if ((assets.HDL != null && !hasImage(assets.HDL)) || (assets.HDP != null && !hasImage(assets.HDP))) {
            return false;
        }
        for (bfgInterstitialHotspotParam hotspot : hotspots) {
            if (hotspot == null || !hotspot.conformsToRequirements() ||
                    (assets.HDL != null && hotspot.frames.HDL == null) ||
                    (assets.HDP != null && hotspot.frames.HDP == null)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasImage(Asset asset) {
        return asset != null && asset.backgroundImageURL != null && asset.backgroundImageURL.length() > 0;
    }
}
